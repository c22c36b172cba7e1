package info.velnonor.eink.client.websocket.event

/**
 * Subscribing to WebSocketEvent receives both events through the superclass match.
 */
sealed class WebSocketEvent {
    data class OnWebSocketStateChange(val isConnected: Boolean) : WebSocketEvent()
    data object OnWebSocketError : WebSocketEvent()
}
