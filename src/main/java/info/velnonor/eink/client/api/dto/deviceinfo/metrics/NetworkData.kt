/*
 * Describes one network interface by IP, MAC, type and name as nullable Gson fields, and is held
 * in MetricsInfo.networkList.
 */
package info.velnonor.eink.client.api.dto.deviceinfo.metrics

import com.google.gson.annotations.SerializedName

data class NetworkData(
        @SerializedName("ip") var ip: String? = null,
        @SerializedName("mac") var mac: String? = null,
        @SerializedName("type") var type: String? = null,
        @SerializedName("name") var name: String? = null
)
