/*
 * Response body Gson fills from the JSON keys "deviceId" and "activationCode", which match its
 * property names.
 */
package info.velnonor.eink.client.api.dto.install

import com.google.gson.annotations.SerializedName

import info.velnonor.eink.client.api.ResponseBody

data class InstallResponseBody(
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("activationCode") val activationCode: String
) : ResponseBody
