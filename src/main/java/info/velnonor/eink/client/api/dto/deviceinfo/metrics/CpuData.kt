/*
 * Holds a processor description and its core and thread counts as nullable fields mapped to JSON
 * by Gson.
 */
package info.velnonor.eink.client.api.dto.deviceinfo.metrics

import com.google.gson.annotations.SerializedName

data class CpuData(
        @SerializedName("description") var description: String? = null,
        @SerializedName("cores") var cores: Int? = null,
        @SerializedName("threads") var threads: Int? = null
)
