// Stand-in for the content server's STOMP endpoint (/public-endpoint/device): answers CONNECT,
// remembers each socket's deviceId and subscriptions, echoes heart-beats and sends commands.
package stub.server

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class StompEndpoint : WebSocketListener() {

    private class Session {
        @Volatile var deviceId: String? = null
        /** Destination to subscription id. */
        val subscriptions = ConcurrentHashMap<String, String>()
    }

    private val sessions = ConcurrentHashMap<WebSocket, Session>()
    private val messageIds = AtomicInteger()

    override fun onOpen(webSocket: WebSocket, response: Response) {
        sessions[webSocket] = Session()
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val session = sessions[webSocket] ?: return
        for (raw in text.split('\u0000')) {
            val frame = raw.trimStart('\r', '\n')
            if (frame.isEmpty()) {
                // A frame of end-of-lines only is a heart-beat
                if (raw.isNotEmpty()) webSocket.send("\n")
                continue
            }
            val lines = frame.substringBefore("\n\n").substringBefore("\r\n\r\n").lines().map { it.trimEnd('\r') }
            val headers = lines.drop(1).filter { ':' in it }.associate { it.substringBefore(':') to it.substringAfter(':') }
            when (lines.first()) {
                "CONNECT", "STOMP" -> {
                    session.deviceId = headers["deviceId"]
                    // The server sends heart-beats only as answers, so it offers them only when
                    // the client sends its own.
                    val (send, receive) = (headers["heart-beat"] ?: "0,0").split(',').map { it.trim().toLong() }
                    webSocket.send(frame("CONNECTED", mapOf("version" to "1.2", "heart-beat" to "${if (send > 0) receive else 0},$send")))
                }
                "SUBSCRIBE" -> session.subscriptions[headers.getValue("destination")] = headers["id"] ?: ""
                "UNSUBSCRIBE" -> session.subscriptions.values.remove(headers["id"])
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        sessions.remove(webSocket)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        sessions.remove(webSocket)
    }

    /**
     * Sends {"type": type, "data": data} to every socket of [deviceId] subscribed to its command
     * topic; returns how many got it.
     */
    fun sendCommand(deviceId: String, type: String, data: JsonObject): Int {
        val destination = topic(deviceId)
        val body = JsonObject().apply {
            addProperty("type", type)
            add("data", data)
        }.toString()
        return sessions.filter { (_, session) -> session.deviceId == deviceId }.count { (socket, session) ->
            val subscription = session.subscriptions[destination] ?: return@count false
            socket.send(frame("MESSAGE", mapOf(
                "destination" to destination,
                "subscription" to subscription,
                "message-id" to "${messageIds.incrementAndGet()}",
                "content-type" to "application/json",
            ), body))
        }
    }

    /** Waits until a socket of [deviceId] has subscribed to its command topic. */
    fun awaitSubscribed(deviceId: String, timeoutMillis: Long = 10_000): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (sessions.values.none { it.deviceId == deviceId && it.subscriptions.containsKey(topic(deviceId)) }) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
        return true
    }

    private fun topic(deviceId: String) = "/topic/device/command/$deviceId"

    private fun frame(command: String, headers: Map<String, String>, body: String = "") = buildString {
        append(command).append('\n')
        headers.forEach { (name, value) -> append(name).append(':').append(value).append('\n') }
        append('\n').append(body).append('\u0000')
    }
}
