/*
 * Applies one configuration model, dispatched by AdvancedConfigurationFactory.
 */
package info.velnonor.eink.client.advancedconfiguration.executor

import info.velnonor.eink.client.advancedconfiguration.model.Configuration

interface ConfigurationExecutor {

    suspend fun execute(configuration: Configuration)
}
