/*
 * Creates a new executor on each call. All of them share one Context and one IPreferences, so
 * every configuration writes to the same preferences store.
 */
package info.velnonor.eink.client.advancedconfiguration.executor

import android.content.Context
import info.velnonor.eink.client.IPreferences

class AdvancedConfigurationExecutorFactory(
        private val context: Context,
        private val preferences: IPreferences
) {

    fun getSynchronizationConfigExecutor(): SynchronizationConfigExecutor {
        return SynchronizationConfigExecutor(preferences)
    }

    fun getServerConfigurationExecutor(): ServerConfigurationExecutor {
        return ServerConfigurationExecutor(context, preferences)
    }

    fun getScreenshotModeConfigurationExecutor(): ScreenshotModeConfigurationExecutor {
        return ScreenshotModeConfigurationExecutor(preferences)
    }
}
