/*
 * Holds the device registration reply that Gson builds from JSON, with each @SerializedName giving
 * the wire key wherever it differs from the property name, such as content becoming contentUrl or
 * sensorConfig becoming sensorsConfig. Every property is nullable, so callers must cope with any
 * key the server leaves out. Implementing ResponseBody lets this reply go wherever the API layer
 * expects a response body.
 */
package info.velnonor.eink.client.api.dto.register

import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

import info.velnonor.eink.client.api.ResponseBody
import info.velnonor.eink.client.api.dto.cache.ResourcesToCache

/**
 * Nested objects such as rotation, resourcesToCache, advancedConfiguration and updateRule are
 * parsed into their own types, while tags stays a raw JsonArray for callers to read. The four
 * display flags declare Kotlin defaults of true, true, false and false.
 */
data class RegisterResponseBody(
    @SerializedName("deviceName")
    val deviceName: String?,
    @SerializedName("dataRowId")
    val dataRowId: String?,
    @SerializedName("datasourceId")
    val dataSourceId: String?,
    @SerializedName("content")
    val contentUrl: String?,
    @SerializedName("emergencyState")
    val isInEmergency: Boolean?,
    @SerializedName("licenseType")
    val licenseType: String?,
    @SerializedName("sensorConfig")
    val sensorsConfig: String?,
    @SerializedName("timeStamp")
    val timestamp: Long?,
    @SerializedName("weatherLocation")
    val weatherLocation: String?,
    @SerializedName("resourcesToCache")
    val cachingData: ResourcesToCache?,
    @SerializedName("rebootTime")
    val rebootTime: String?,
    @SerializedName("brightnessLevel")
    val brightness: Int?,
    @SerializedName("volumeLevel")
    val volume: Int?,
    @SerializedName("displayStatus")
    val displayStatus: String?,
    @SerializedName("locked")
    val locked: Boolean?,
    @SerializedName("rotation")
    val rotation: Rotation?,
    @SerializedName("timeZone")
    val timeZone: String?,
    @SerializedName("updateVersionUpperLimit")
    val versionLimit: String?,
    @SerializedName("showConsole")
    val showConsole: Boolean? = true,
    @SerializedName("showName")
    val showDeviceName: Boolean? = true,
    @SerializedName("showDeviceInfo")
    val showDeviceInfo: Boolean? = false,
    @SerializedName("showStateIndicator")
    val showIcons: Boolean? = false,
    @SerializedName("tags")
    val tags: JsonArray?,
    @SerializedName("advancedConfiguration")
    val advancedConfig: ConfigurationBase?,
    @SerializedName("assignedDatasourceResources")
    val assignedDatasourceResources: AssignedDatasourceResources?,
    @SerializedName("assignedContentId")
    val contentId: String?,
    @SerializedName("updateRule")
    val updateRule: UpdateRule?
) : ResponseBody
