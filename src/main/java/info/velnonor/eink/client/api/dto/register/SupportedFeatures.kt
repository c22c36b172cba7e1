/*
 * Lists the features a client reports as supported, serialized under the featureList key.
 */
package info.velnonor.eink.client.api.dto.register

import com.google.gson.annotations.SerializedName

data class SupportedFeatures (
    @SerializedName("featureList")
    val featureList : List<Feature>
) {
    companion object {
        /**
         * Wraps each FeatureType in a Feature in input order, so an empty input gives an empty
         * featureList.
         */
        fun create(featureTypeList: List<FeatureType>): SupportedFeatures {
            val featureList = arrayListOf<Feature>()
            for (feature in featureTypeList) {
                featureList.add(Feature(feature))
            }
            return SupportedFeatures(featureList)
        }
    }
}
