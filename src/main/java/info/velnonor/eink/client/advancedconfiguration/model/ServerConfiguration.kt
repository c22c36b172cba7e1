/*
 * Holds the server URL and an optional install rule key, which is null when not given.
 */
package info.velnonor.eink.client.advancedconfiguration.model

data class ServerConfiguration(
    val serverUrl: String,
    val installRuleKey: String? = null,
) : Configuration
