/*
 * Gson-mapped record of one storage volume: its type, mount point, capacity and whether it serves
 * app storage.
 */
package info.velnonor.eink.client.api.dto.deviceinfo.metrics

import com.google.gson.annotations.SerializedName

data class StorageData (
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("mount")
    var mount: String? = null,
    @SerializedName("capacity")
    var capacity: Long? = null,
    @SerializedName("appStorage")
    var appStorage: Boolean? = null
)
