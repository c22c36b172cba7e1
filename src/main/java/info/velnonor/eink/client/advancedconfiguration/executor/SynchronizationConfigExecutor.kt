/*
 * Applies a synchronization configuration by writing its period in milliseconds, then its cron
 * expression, into the injected preferences.
 */
package info.velnonor.eink.client.advancedconfiguration.executor

import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.advancedconfiguration.model.Configuration
import info.velnonor.eink.client.advancedconfiguration.model.SynchronizationConfig

class SynchronizationConfigExecutor(
    private val preferences: IPreferences
) : ConfigurationExecutor {

    override suspend fun execute(configuration: Configuration) {
        // The cast throws ClassCastException for any other Configuration type, so only a
        // SynchronizationConfig may be passed to execute.
        val config = configuration as SynchronizationConfig

        preferences.setSyncPeriod(config.syncPeriodMillis)
        preferences.setSynchronizationCron(config.syncPeriodCron)
    }

}
