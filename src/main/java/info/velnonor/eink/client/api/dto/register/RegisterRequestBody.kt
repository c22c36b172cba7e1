/*
 * Registration request body for Gson that implements RequestBody and carries the device identity,
 * its supported features, and the client's clock and time zone.
 */
package info.velnonor.eink.client.api.dto.register

import com.google.gson.annotations.SerializedName

import info.velnonor.eink.client.api.RequestBody

data class RegisterRequestBody(
  @SerializedName("deviceId") val deviceId: String,
  @SerializedName("deviceInfo") val deviceInfo: String,
  @SerializedName("alwaysIncludeAssignedDatasourceResources") val includeAssignedDatasourceResources: Boolean,
  @SerializedName("supportedFeatures") val supportedFeatures: SupportedFeatures,
  val currentTime: Long,
  val timeZone: String,
): RequestBody
