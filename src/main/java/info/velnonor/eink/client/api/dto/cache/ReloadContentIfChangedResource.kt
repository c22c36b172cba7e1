/*
 * Gson-mapped cache entry identified only by its absolute path, with no resource type.
 */
package info.velnonor.eink.client.api.dto.cache

import com.google.gson.annotations.SerializedName

data class ReloadContentIfChangedResource(
	@SerializedName("absolutePath") override val absolutePath: String
) : RawCacheResource
