package info.velnonor.eink.client.websocket.stomp

import info.velnonor.eink.client.websocket.stomp.dto.LifecycleEvent
import info.velnonor.eink.client.websocket.stomp.dto.StompHeader
import info.velnonor.eink.client.websocket.stomp.dto.StompMessage
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * STOMP 1.2 over an OkHttp websocket, one frame per websocket text message.
 *
 * Header values are written and read as they are, without STOMP escaping: the destinations and
 * ids used here hold no backslash, colon, CR or LF.
 */
class StompClient(
    private val okHttpClient: OkHttpClient,
    private val url: String
) {

    /**
     * Keeps the latest event for a late subscriber: lifecycle() is subscribed on another thread
     * while connect() runs, and a refused connection can fail before that subscription is in place.
     */
    private val lifecycleEvents = BehaviorSubject.create<LifecycleEvent>().toSerialized()
    private val messages = PublishSubject.create<StompMessage>().toSerialized()
    private val heartbeats = CompositeDisposable()
    private val nextSubscriptionId = AtomicInteger()

    private var clientHeartbeat = 0L
    private var serverHeartbeat = 0L

    @Volatile
    private var webSocket: WebSocket? = null

    /**
     * Only the socket opened by the last connect() reports; one let go by disconnect() is silent.
     */
    @Volatile
    private var listener: Listener? = null

    @Volatile
    private var lastReceivedAt = 0L

    fun withClientHeartbeat(ms: Long): StompClient = apply { clientHeartbeat = ms }

    fun withServerHeartbeat(ms: Long): StompClient = apply { serverHeartbeat = ms }

    fun lifecycle(): Flowable<LifecycleEvent> = lifecycleEvents.toFlowable(BackpressureStrategy.BUFFER)

    /**
     * Opens the socket and sends CONNECT with [headers] once it is open. OPENED follows the
     * server's CONNECTED frame.
     */
    fun connect(headers: List<StompHeader>) {
        val request = Request.Builder().url(url).build()
        val listener = Listener(headers, request.url.host).also { this.listener = it }
        webSocket = okHttpClient.newWebSocket(request, listener)
    }

    /**
     * SUBSCRIBE is sent when the stream is subscribed and UNSUBSCRIBE when it is disposed.
     * MESSAGE frames reach it by their destination header.
     */
    fun topic(destination: String): Flowable<StompMessage> =
        Flowable.create({ emitter ->
            val id = nextSubscriptionId.getAndIncrement().toString()
            val routed = messages.filter { it.headers[DESTINATION] == destination }
                .subscribe { emitter.onNext(it) }
            emitter.setCancellable {
                routed.dispose()
                send(UNSUBSCRIBE, listOf(StompHeader(ID, id)))
            }
            // Sent after the routing is in place, so no early MESSAGE is lost.
            send(SUBSCRIBE, listOf(StompHeader(ID, id), StompHeader(DESTINATION, destination)))
        }, BackpressureStrategy.BUFFER)

    fun disconnect() {
        heartbeats.clear()
        listener = null
        val socket = webSocket ?: return
        webSocket = null
        socket.send(frame(DISCONNECT, emptyList()))
        socket.close(NORMAL_CLOSURE, null)
    }

    private fun send(command: String, headers: List<StompHeader>) {
        webSocket?.send(frame(command, headers))
    }

    private fun frame(command: String, headers: List<StompHeader>): String = buildString {
        append(command).append('\n')
        headers.forEach { append(it.name).append(':').append(it.value).append('\n') }
        append('\n').append('\u0000')
    }

    private fun parse(text: String): StompMessage {
        val parts = text.split(HEAD_END, limit = 2)
        val lines = parts[0].lines()
        val body = parts.getOrElse(1) { "" }.substringBefore('\u0000')
        val headers = mutableMapOf<String, String>()
        // The first occurrence of a repeated header wins, as STOMP 1.2 says.
        lines.drop(1).forEach { line -> headers.putIfAbsent(line.substringBefore(':'), line.substringAfter(':')) }
        return StompMessage(lines.first(), headers, body.ifEmpty { null })
    }

    /**
     * Sends a lone newline every negotiated client interval. When nothing at all has come for
     * more than twice the negotiated server interval (checked once per interval),
     * FAILED_SERVER_HEARTBEAT is reported once.
     */
    private fun startHeartbeats(socket: WebSocket, serverHeartBeatHeader: String?) {
        val (serverSends, serverWants) = (serverHeartBeatHeader ?: "0,0").split(',')
            .map { it.trim().toLongOrNull() ?: 0L }
        val sendEvery = if (clientHeartbeat == 0L || serverWants == 0L) 0L else maxOf(clientHeartbeat, serverWants)
        val expectEvery = if (serverHeartbeat == 0L || serverSends == 0L) 0L else maxOf(serverHeartbeat, serverSends)
        if (sendEvery > 0) {
            heartbeats.add(Flowable.interval(sendEvery, TimeUnit.MILLISECONDS).subscribe { socket.send("\n") })
        }
        if (expectEvery > 0) {
            heartbeats.add(Flowable.interval(expectEvery, TimeUnit.MILLISECONDS)
                .filter { System.currentTimeMillis() - lastReceivedAt > 2 * expectEvery }
                .take(1)
                .subscribe { lifecycleEvents.onNext(LifecycleEvent(LifecycleEvent.Type.FAILED_SERVER_HEARTBEAT)) })
        }
    }

    private inner class Listener(
        private val connectHeaders: List<StompHeader>,
        private val host: String
    ) : WebSocketListener() {

        private var handshakeResponseHeaders: Map<String, String> = emptyMap()

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (this !== listener) return
            handshakeResponseHeaders = response.headers.associate { it }
            val headers = listOf(
                StompHeader("accept-version", "1.2"),
                StompHeader("host", host),
                StompHeader("heart-beat", "$clientHeartbeat,$serverHeartbeat")
            ) + connectHeaders
            webSocket.send(frame(CONNECT, headers))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (this !== listener) return
            lastReceivedAt = System.currentTimeMillis()
            // A heart-beat is a bare end of line.
            if (text.isBlank()) return
            val message = parse(text.trimStart('\r', '\n'))
            when (message.command) {
                CONNECTED -> {
                    startHeartbeats(webSocket, message.headers["heart-beat"])
                    lifecycleEvents.onNext(
                        LifecycleEvent(LifecycleEvent.Type.OPENED, handshakeResponseHeaders = handshakeResponseHeaders)
                    )
                }
                MESSAGE -> messages.onNext(message)
                ERROR -> lifecycleEvents.onNext(
                    LifecycleEvent(LifecycleEvent.Type.ERROR, message = message.headers["message"] ?: message.payload)
                )
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close, so that onClosed follows.
            webSocket.close(NORMAL_CLOSURE, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (this !== listener) return
            heartbeats.clear()
            lifecycleEvents.onNext(LifecycleEvent(LifecycleEvent.Type.CLOSED, message = "$code $reason"))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (this !== listener) return
            heartbeats.clear()
            lifecycleEvents.onNext(
                LifecycleEvent(LifecycleEvent.Type.ERROR, message = t.message, exception = t as? Exception ?: Exception(t))
            )
        }
    }

    private companion object {
        const val CONNECT = "CONNECT"
        const val CONNECTED = "CONNECTED"
        const val SUBSCRIBE = "SUBSCRIBE"
        const val UNSUBSCRIBE = "UNSUBSCRIBE"
        const val MESSAGE = "MESSAGE"
        const val ERROR = "ERROR"
        const val DISCONNECT = "DISCONNECT"
        const val ID = "id"
        const val DESTINATION = "destination"
        const val NORMAL_CLOSURE = 1000
        val HEAD_END = Regex("\r?\n\r?\n")
    }
}
