/*
 * Turns each STOMP message payload into a typed command and hands it to the factory for execution.
 * Decoding and execution run in a coroutine launched on the injected scope, so the caller's thread
 * returns at once. A payload that cannot be decoded is dropped without a log.
 */
package info.velnonor.eink.client.websocket

import com.google.gson.Gson
import info.velnonor.eink.client.websocket.commands.DeviceAssigned
import info.velnonor.eink.client.websocket.commands.ScreenshotReady
import info.velnonor.eink.client.websocket.stomp.dto.StompMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WebSocketMessageProcessor(
    private val gson: Gson,
    private val coroutineScope: CoroutineScope,
    private val webSocketCommandFactory: WebSocketCommandFactory
) {

    fun processWebSocketBody(topicMessage: StompMessage) {
        topicMessage.payload?.let {
            // Each message gets its own coroutine, and nothing here orders them. An exception
            // thrown by an executor is not caught in this class.
            coroutineScope.launch {
                val command = parse(it) ?: return@launch
                webSocketCommandFactory.execute(webSocketCommand = command)
            }
        }
    }

    private fun parse(message: String): WebSocketCommand? {
        // An unmapped type gives a null class. Any decoding failure, of the envelope (not JSON, or
        // JSON null) or of its data, becomes null, and the message is dropped.
        return runCatching {
            val model: WebSocketCommandModel = gson.fromJson(message, WebSocketCommandModel::class.java)
            gson.fromJson(model.data, getClassFromType(model.type))
        }.getOrNull()
    }

    private fun getClassFromType(commandType: String): Class<out WebSocketCommand>? {
        return when (commandType) {
            // Matches on the enum constant's name, case-sensitive, so the type field must be
            // exactly SCREENSHOT_IS_READY or DEVICE_ASSIGNED.
            CommandType.SCREENSHOT_IS_READY.toString() -> ScreenshotReady::class.java
            CommandType.DEVICE_ASSIGNED.toString() -> DeviceAssigned::class.java
            else -> null
        }
    }
}
