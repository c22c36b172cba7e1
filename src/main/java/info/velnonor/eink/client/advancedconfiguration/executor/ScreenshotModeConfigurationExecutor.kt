/*
 * Copies the screenshot-mode flag and the keep-alive threshold from the configuration into
 * preferences.
 */
package info.velnonor.eink.client.advancedconfiguration.executor

import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.advancedconfiguration.model.Configuration
import info.velnonor.eink.client.advancedconfiguration.model.ScreenshotModeConfiguration

class ScreenshotModeConfigurationExecutor(private val preferences: IPreferences) : ConfigurationExecutor {

    override suspend fun execute(configuration: Configuration) {
        (configuration as ScreenshotModeConfiguration).run {
            preferences.setScreenshotModeEnabled(enabled)
            preferences.setKeepAliveThreshold(keepAliveThreshold)
        }
    }
}
