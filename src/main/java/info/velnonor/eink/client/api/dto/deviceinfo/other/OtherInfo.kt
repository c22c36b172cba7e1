/*
 * Gson-mapped record of assorted device facts, such as root and lock state, GPU and WebView
 * strings, firmware status and last start time.
 */
package info.velnonor.eink.client.api.dto.deviceinfo.other

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so Kotlin emits a no-argument constructor, and keys missing from
 * the JSON simply stay null.
 */
data class OtherInfo (
    @SerializedName("rooted")
    var rooted: Boolean? = null,

    @SerializedName("locked")
    var locked: Boolean? = null,

    @SerializedName("gpuInfo")
    var gpuInfo: String? = null,

    @SerializedName("updatable")
    var updatable: Boolean? = null,

    @SerializedName("brand")
    var brand: String? = null,

    @SerializedName("webViewVersion")
    var webViewVersion: String? = null,

    @SerializedName("flexVersion")
    var flexVersion: String? = null,

    @SerializedName("lastStartTime")
    var lastStartTime: Long? = null,

    @SerializedName("giadaDeviceId")
    var giadaDeviceId: String? = null,

    @SerializedName("debug")
    var debug: Boolean? = null,

    @SerializedName("firmwareStatus")
    var firmwareStatus: String? = null
)
