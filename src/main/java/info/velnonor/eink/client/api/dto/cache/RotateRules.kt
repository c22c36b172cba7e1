/*
 * Gson-mapped cache rotation rule combining a strategy, a threshold and a URL pattern string.
 */
package info.velnonor.eink.client.api.dto.cache

import com.google.gson.annotations.SerializedName

public data class RotateRules(

    @SerializedName("strategy")
    val strategy: RotateStrategy,

    @SerializedName("threshold")
    val threshold: RotateThreshold,

    @SerializedName("urlPattern")
    val urlPattern: String,
)
