package info.velnonor.eink.client.websocket.stomp.dto

/**
 * One received STOMP frame. [payload] is the body without its closing NUL, null when empty.
 */
data class StompMessage(
    val command: String,
    val headers: Map<String, String>,
    val payload: String?
)
