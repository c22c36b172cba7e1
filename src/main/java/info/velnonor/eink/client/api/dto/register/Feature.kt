/*
 * A feature entry of the register payload, mapped by Gson under featureType.
 */
package info.velnonor.eink.client.api.dto.register

import com.google.gson.annotations.SerializedName

data class Feature(
    @SerializedName("featureType")
    val featureType: FeatureType
)
