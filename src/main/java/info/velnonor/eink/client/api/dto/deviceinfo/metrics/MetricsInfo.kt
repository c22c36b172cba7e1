/*
 * Groups device metrics for Gson: memory size, one CpuData, and lists of StorageData, NetworkData
 * and ScreenData.
 */
package info.velnonor.eink.client.api.dto.deviceinfo.metrics

import com.google.gson.annotations.SerializedName

/**
 * The keys storage, cpu, network and screens map to properties with other names, and any key
 * missing from the JSON leaves its property null.
 */
data class MetricsInfo(
        @SerializedName("maxMemory") var maxMemory: Long? = null,
        @SerializedName("storage") var storageList: List<StorageData>? = null,
        @SerializedName("cpu") var cpuData: CpuData? = null,
        @SerializedName("network") var networkList: List<NetworkData>? = null,
        @SerializedName("screens") var screensList: List<ScreenData>? = null
)
