/*
 * Holds synchronization settings: a period in milliseconds defaulting to 300000, which is five
 * minutes, and a required cron string.
 */
package info.velnonor.eink.client.advancedconfiguration.model

data class SynchronizationConfig(
    val syncPeriodMillis: Int = 300000,
    val syncPeriodCron: String,
) : Configuration
