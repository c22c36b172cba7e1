/*
 * Holds screenshot mode settings: an enabled flag that defaults to true and a required keep-alive
 * threshold.
 */
package info.velnonor.eink.client.advancedconfiguration.model

data class ScreenshotModeConfiguration(
    val enabled: Boolean = true,
    val keepAliveThreshold: Long,
) : Configuration
