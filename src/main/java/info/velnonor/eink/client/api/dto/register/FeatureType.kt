/*
 * Names seven feature kinds; Gson writes each constant by its exact name, such as WORKING_HOURS.
 */
package info.velnonor.eink.client.api.dto.register

enum class FeatureType {
  WORKING_HOURS,
  DEVICE_INFO,
  STATE_INDICATOR,
  ADVANCED_CONFIG,
  SYSTEM_LOG,
  SYSTEM_REPORT,
  UPDATE_RULE,
}
