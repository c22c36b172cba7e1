package info.velnonor.eink.client.websocket.stomp.dto

/**
 * [handshakeResponseHeaders] are set on OPENED only: the HTTP headers of the websocket upgrade
 * response, with their names as the server sent them.
 */
data class LifecycleEvent(
    val type: Type,
    val message: String? = null,
    val exception: Exception? = null,
    val handshakeResponseHeaders: Map<String, String>? = null
) {
    enum class Type {
        OPENED,
        ERROR,
        CLOSED,
        FAILED_SERVER_HEARTBEAT
    }
}
