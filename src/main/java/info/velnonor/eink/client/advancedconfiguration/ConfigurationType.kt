/*
 * Lists the accepted configuration kinds, whose names must match the JSON "type" field.
 */
package info.velnonor.eink.client.advancedconfiguration

enum class ConfigurationType {
    CONFIG_SYNCHRONIZATION,
    SERVER_CONFIGURATION,
    SCREENSHOT_MODE
}
