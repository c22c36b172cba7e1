/*
 * Describes one screen; with no SerializedName annotations, Gson matches JSON keys to these
 * property names.
 */
package info.velnonor.eink.client.api.dto.deviceinfo.metrics

data class ScreenData(
        val displayName: String,
        val resolution: String,
        val scaling: Float,
        val used: Boolean
)
