/*
 * Request body with a device's type, name and install key, serialized by Gson.
 */
package info.velnonor.eink.client.api.dto.install

import com.google.gson.annotations.SerializedName

import info.velnonor.eink.client.api.RequestBody

/**
 * Gson writes deviceType under the JSON key "type" and deviceName under "name".
 */
data class InstallByRuleRequestBody(
    @SerializedName("type") val deviceType: String,
    @SerializedName("name") val deviceName: String,
    @SerializedName("installKey") val installKey: String
) : RequestBody
