/*
 * Request body with a device type and an info string; Gson writes deviceType under "type".
 */
package info.velnonor.eink.client.api.dto.install

import com.google.gson.annotations.SerializedName

import info.velnonor.eink.client.api.RequestBody

data class InstallRequestBody(
    @SerializedName("type") val deviceType: String,
    @SerializedName("deviceInfo") val deviceInfo: String
) : RequestBody
