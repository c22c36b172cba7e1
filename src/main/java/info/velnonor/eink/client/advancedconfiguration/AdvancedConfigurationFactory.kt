/*
 * Routes each parsed configuration to the executor registered for its exact runtime class. The
 * companion's create builds that class-to-executor map once from the executor factory, and execute
 * looks the configuration up in it.
 */
package info.velnonor.eink.client.advancedconfiguration

import android.util.Log
import info.velnonor.eink.client.advancedconfiguration.executor.AdvancedConfigurationExecutorFactory
import info.velnonor.eink.client.advancedconfiguration.executor.ConfigurationExecutor
import info.velnonor.eink.client.advancedconfiguration.model.Configuration
import info.velnonor.eink.client.advancedconfiguration.model.ScreenshotModeConfiguration
import info.velnonor.eink.client.advancedconfiguration.model.ServerConfiguration
import info.velnonor.eink.client.advancedconfiguration.model.SynchronizationConfig

class AdvancedConfigurationFactory private constructor(private val advancedConfigurationMap: Map<Class<out Configuration>, ConfigurationExecutor>) {

    suspend fun execute(configuration: Configuration) {
        // The lookup uses the exact runtime class, so a subclass of a registered model finds no
        // executor. A missing entry only logs an error and does not throw, so the caller sees no
        // failure.
        advancedConfigurationMap[configuration.javaClass]?.execute(configuration)
                ?: Log.e("AdvancedConfigurationFactory", "Unsupported device configuration (${configuration.javaClass})")
    }

    companion object {
        /**
         * Registers one executor for each of the three supported model classes. Each executor is
         * created once here and reused for every later execute call.
         */
        fun create(advancedConfigurationExecutorFactory: AdvancedConfigurationExecutorFactory): AdvancedConfigurationFactory {
            val map = mapOf<Class<out Configuration>, ConfigurationExecutor>(
                    SynchronizationConfig::class.java to advancedConfigurationExecutorFactory.getSynchronizationConfigExecutor(),
                    ServerConfiguration::class.java to advancedConfigurationExecutorFactory.getServerConfigurationExecutor(),
                    ScreenshotModeConfiguration::class.java to advancedConfigurationExecutorFactory.getScreenshotModeConfigurationExecutor(),
            )
            return AdvancedConfigurationFactory(map)
        }
    }
}
