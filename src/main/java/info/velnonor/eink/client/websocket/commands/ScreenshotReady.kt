package info.velnonor.eink.client.websocket.commands

import com.google.gson.annotations.SerializedName
import info.velnonor.eink.client.websocket.WebSocketCommand

/**
 * The content image of the waiting device exists. [absolutePath] is its address, in the same
 * form as the cache resources' absolutePath that registration hands to the cache.
 */
data class ScreenshotReady(
    @SerializedName("absolutePath")
    val absolutePath: String
) : WebSocketCommand
