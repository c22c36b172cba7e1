/*
 * Rotation threshold values; Gson maps these constants by their names.
 */
package info.velnonor.eink.client.api.dto.cache

public enum class RotateThreshold {

    ALWAYS, ABOVE_HIGH_WATERMARK, NONE,
}
