/*
 * Holds a device's general description as a data class that Gson maps to and from JSON, with each
 * property bound to the key in its SerializedName annotation.
 */
package info.velnonor.eink.client.api.dto.deviceinfo.general

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so Kotlin also emits a no-argument constructor and a key
 * missing from the JSON leaves its property null; the key fwVersion fills firmwareVersion.
 */
data class GeneralInfo(
        @SerializedName("version")  var version: String? = null,
        @SerializedName("platform")  var platform: String? = null,
        @SerializedName("osVersion")  var osVersion: String? = null,
        @SerializedName("fwVersion")  var firmwareVersion: String? = null,
        @SerializedName("model")  var model: String? = null,
        @SerializedName("nativeResolution")  var nativeResolution: String? = null,
        @SerializedName("webResolution")  var webResolution: String? = null,
        @SerializedName("hostname")  var hostname: String? = null,
        @SerializedName("wifiSSID")  var wifiSSID: String? = null,
        @SerializedName("serialNumber")  var serialNumber: String? = null
)
