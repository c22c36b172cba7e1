/*
 * Contract for handling one decoded command inside a coroutine.
 */
package info.velnonor.eink.client.websocket

interface WebSocketCommandExecutor {
    suspend fun execute(webSocketCommand: WebSocketCommand)
}
