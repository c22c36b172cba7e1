/*
 * Turns the raw JSON entries of a ConfigurationBase into typed configurations and passes each one
 * to AdvancedConfigurationFactory. Each entry's "type" field picks the model class, and Gson fills
 * that model before it is executed. Entries that cannot be read are logged and skipped, so the
 * remaining entries still run.
 */
package info.velnonor.eink.client.advancedconfiguration

import com.google.gson.Gson
import com.google.gson.JsonObject
import info.velnonor.eink.client.advancedconfiguration.model.Configuration
import info.velnonor.eink.client.advancedconfiguration.model.ScreenshotModeConfiguration
import info.velnonor.eink.client.advancedconfiguration.model.ServerConfiguration
import info.velnonor.eink.client.advancedconfiguration.model.SynchronizationConfig
import info.velnonor.eink.client.api.dto.register.ConfigurationBase
import timber.log.Timber

class AdvancedConfigurationHandler(
        private val gson: Gson,
        private val advancedConfigurationFactory: AdvancedConfigurationFactory
) {

    suspend fun handleConfiguration(configurationBase: ConfigurationBase) {
        // Each entry has its own try, so an entry that fails to convert or to execute skips only
        // that configuration.
        configurationBase.configuration.forEach { json ->
            runCatching {
                // A null result means the entry had no usable type or failed to parse, and it is
                // skipped without being executed.
                toConfiguration(json)?.run {
                    advancedConfigurationFactory.execute(this)
                }
            }.onFailure {
                // Logging happens only when a Timber tree is planted, so failures stay silent
                // otherwise.
                if (Timber.treeCount > 0) {
                    Timber.e(it, "Invalid device configuration")
                }
            }
        }
    }

    private fun toConfiguration(json: JsonObject): Configuration? {
        // A missing or non-string "type" makes the lookup throw, which is caught here and turned
        // into null.
        val type = runCatching { json.get("type").asString }.getOrElse { null }
                ?: return null
        // Any Gson failure is logged together with the type and yields null instead of
        // propagating.
        return runCatching { gson.fromJson(json, toConfigurationClass(type)) }.getOrElse {
            if (Timber.treeCount > 0) {
                Timber.e(it, "Cannot parse configuration type $type")
            }
            null
        }
    }

    private fun toConfigurationClass(type: String): Class<out Configuration>? {
        return when (type) {
            // Matches against the enum constant names, so the JSON type must match exactly, for
            // example "SCREENSHOT_MODE".
            ConfigurationType.CONFIG_SYNCHRONIZATION.toString() -> SynchronizationConfig::class.java
            ConfigurationType.SERVER_CONFIGURATION.toString() -> ServerConfiguration::class.java
            ConfigurationType.SCREENSHOT_MODE.toString() -> ScreenshotModeConfiguration::class.java
            else -> null
        }
    }
}
