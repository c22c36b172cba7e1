/*
 * Response body Gson fills with the single device id read from "deviceId".
 */
package info.velnonor.eink.client.api.dto.install

import com.google.gson.annotations.SerializedName

import info.velnonor.eink.client.api.ResponseBody

data class InstallByRuleResponseBody(
    @SerializedName("deviceId") val deviceId: String
) : ResponseBody
