/*
 * Gson envelope for an incoming message: a type name and its raw JSON data.
 */
package info.velnonor.eink.client.websocket

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class WebSocketCommandModel(
    @SerializedName("type")
    val type: String,
    @SerializedName("data")
    val data: JsonObject
)
