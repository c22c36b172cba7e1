/*
 * Gson-mapped cache entry pairing an absolute path with a resource type kept as a raw string.
 */
package info.velnonor.eink.client.api.dto.cache

import com.google.gson.annotations.SerializedName

data class AlwaysRecheckResource(
        @SerializedName("absolutePath") override val absolutePath: String,
        @SerializedName("resourceType") val resourceType: String
) : RawCacheResource
