/*
 * Gson-mapped device report with general, metrics and other sections, all null by default;
 * DeviceInfoCollector fills each one.
 */
package info.velnonor.eink.client.api.dto.deviceinfo

import com.google.gson.annotations.SerializedName

import info.velnonor.eink.client.api.dto.deviceinfo.general.GeneralInfo
import info.velnonor.eink.client.api.dto.deviceinfo.metrics.MetricsInfo
import info.velnonor.eink.client.api.dto.deviceinfo.other.OtherInfo

public data class DeviceInfo(

    @SerializedName("general")
    var general: GeneralInfo? = null,

    @SerializedName("metrics")
    var metrics: MetricsInfo? = null,

    @SerializedName("other")
    var other: OtherInfo? = null,
)
