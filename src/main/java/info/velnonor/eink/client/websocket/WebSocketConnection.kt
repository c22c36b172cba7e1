/*
 * Keeps one STOMP-over-WebSocket connection for a device, subscribes to that device's command
 * topic and passes every received message to the message processor. Callers build a client with
 * create(host) and then open it with connect(deviceId). The lifecycle and topic subscriptions
 * share one CompositeDisposable, and its size also serves as the connection flag. State changes
 * and errors go out as WebSocketEvent values through the event publisher. A lifecycle error, close
 * or missed server heartbeat tears down every subscription, and nothing in this class reconnects
 * afterwards, so a new connect call is needed.
 */
package info.velnonor.eink.client.websocket

import info.velnonor.eink.client.event.EventPublisher
import info.velnonor.eink.client.websocket.event.WebSocketEvent
import info.velnonor.eink.client.websocket.stomp.Stomp
import info.velnonor.eink.client.websocket.stomp.StompClient
import info.velnonor.eink.client.websocket.stomp.dto.LifecycleEvent
import info.velnonor.eink.client.websocket.stomp.dto.StompHeader
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.net.URL
import java.util.Locale

class WebSocketConnection constructor(
    private val eventPublisher: EventPublisher,
    private val webSocketMessageProcessor: WebSocketMessageProcessor,
) {

    private var stompClient: StompClient? = null
    /**
     * Null before the first create or connect and after destroy; otherwise it holds the lifecycle
     * and topic subscriptions.
     */
    private var compositeDisposable: CompositeDisposable? = null

    /**
     * Counts subscriptions, not socket state. It turns true once connect adds its lifecycle
     * subscription, even before the socket opens, and false after any reset, because a reset
     * installs an empty composite.
     */
    fun isConnected(): Boolean = compositeDisposable?.size() ?: 0 > 0

    fun create(host: String) {
        // Tears down any earlier client first, which also fires a disconnected state event.
        destroy()

        // A host that cannot be parsed throws MalformedURLException here, after the old connection
        // is already gone.
        val url = URL(host)
        val useInsecure = host.startsWith("http://")

        stompClient = Stomp.over(
            Stomp.ConnectionProvider.OKHTTP,
            buildWebSocketUrl(url.host, url.port, useInsecure)
        )
        resetSubscriptions()
    }

    fun connect(deviceId: String) {
        // The heartbeats are set before connecting. Without an earlier create, stompClient is null
        // and connect does nothing at all.
        stompClient?.withClientHeartbeat(CLIENT_HEART_BEAT_VALUE)?.withServerHeartbeat(
            SERVER_HEART_BEAT_VALUE
        )

        // Drops subscriptions from an earlier connect so that only one lifecycle observer exists.
        resetSubscriptions()

        stompClient?.lifecycle()
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(Schedulers.io())
            ?.doOnError { error ->
                if (Timber.treeCount > 0) {
                    Timber.e(error, "Something happened with connection!")
                }
                resetSubscriptions()
            }
            ?.subscribe({ lifecycleEvent ->
                when (lifecycleEvent.type) {
                    LifecycleEvent.Type.OPENED -> {
                        if (Timber.treeCount > 0) {
                            Timber.i("WebSocket opened.")
                        }

                        // Compares the whole Server header without regard to case, so "RabbitMQ"
                        // matches but a value with extra text does not.
                        val isRabbitMQ =
                            lifecycleEvent.handshakeResponseHeaders?.get("Server")
                                ?.uppercase(Locale.ENGLISH) == RABBITMQ

                        // The topic subscription is made only after OPENED.
                        subscribe(deviceId, isRabbitMQ)
                        eventPublisher.fireEvent(WebSocketEvent.OnWebSocketStateChange(isConnected = true))
                    }
                    LifecycleEvent.Type.ERROR -> {
                        if (Timber.treeCount > 0) {
                            Timber.e("WebSocket error: " + lifecycleEvent.message + " " + lifecycleEvent.exception)
                        }
                        // Resets all subscriptions, including this lifecycle one, so no later
                        // lifecycle events arrive until connect is called again.
                        sendErrorNotification()
                    }
                    LifecycleEvent.Type.CLOSED -> {
                        if (Timber.treeCount > 0) {
                            Timber.e("WebSocket closed: " + lifecycleEvent.message + " " + lifecycleEvent.exception)
                        }
                        sendErrorNotification()
                    }
                    LifecycleEvent.Type.FAILED_SERVER_HEARTBEAT -> {
                        if (Timber.treeCount > 0) {
                            Timber.w("WebSocket Heartbeat failed.")
                        }
                        sendErrorNotification()
                    }
                }
            }, { error ->
                if (Timber.treeCount > 0) {
                    Timber.e("Error in WebSocket connection: " + error.message)
                }
                sendErrorNotification()
            })
            ?.let { disposable ->
                compositeDisposable?.add(disposable)

                // The device id goes to the server as a deviceId STOMP header when connecting.
                stompClient?.connect(
                    listOf(
                        StompHeader(
                            DEVICE_ID_KEY,
                            deviceId
                        )
                    )
                )
            }
    }

    private fun subscribe(
        currentDeviceId: String,
        isRabbitMQ: Boolean
    ) {
        // RabbitMQ topics are dot-separated
        val subscriptionTopic = if (isRabbitMQ) {
            "/topic/device.command.$currentDeviceId"
        } else {
            "/topic/device/command/$currentDeviceId"
        }

        stompClient?.topic(subscriptionTopic)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(Schedulers.io())
            ?.doOnError { error ->
                if (Timber.treeCount > 0) {
                    Timber.e("Error in subscription: $error")
                }
                resetSubscriptions()
            }
            ?.subscribe({ topicMessage ->
                if (Timber.treeCount > 0) {
                    Timber.i("Message received on web socket: " + topicMessage.payload)
                }
                // Runs on an io thread; the processor moves decoding into its own coroutine.
                webSocketMessageProcessor.processWebSocketBody(topicMessage = topicMessage)
            }, { error ->
                if (Timber.treeCount > 0) {
                    Timber.e("Error occurred while handling command, resubscribing… (error: $error)")
                }
                // Only OnWebSocketError is fired here, with no disconnected state event, although
                // the reset also disconnects the client and cancels the lifecycle subscription.
                resetSubscriptions()
                eventPublisher.fireEvent(WebSocketEvent.OnWebSocketError)
            })
            ?.let { disposable ->
                compositeDisposable?.add(disposable)
            }
    }

    fun onNetworkConnectionLost() {
        // Handled like a socket error: subscriptions reset, then disconnected and error events
        // fire.
        sendErrorNotification()
    }

    fun destroy() {
        // The client is disconnected and released only while subscriptions exist; otherwise the
        // existing client object stays.
        if (isConnected()) {
            stompClient?.disconnect()
            stompClient = null
        }

        compositeDisposable?.dispose()
        // A null composite keeps isConnected false until create or connect installs a new one.
        compositeDisposable = null
        // Fired on every call, even when nothing was connected, including the destroy inside
        // create.
        eventPublisher.fireEvent(WebSocketEvent.OnWebSocketStateChange(isConnected = false))
    }

    private fun sendErrorNotification() {
        resetSubscriptions()
        // The state event fires before the error event, so listeners see the disconnect first.
        eventPublisher.fireEvent(WebSocketEvent.OnWebSocketStateChange(isConnected = false))
        eventPublisher.fireEvent(WebSocketEvent.OnWebSocketError)
    }

    private fun resetSubscriptions() {
        if (isConnected()) {
            // Disconnects but keeps the client, so connect can reuse it.
            stompClient?.disconnect()
        }

        compositeDisposable?.dispose()
        // A fresh composite is needed because a disposed CompositeDisposable disposes anything
        // added to it later.
        compositeDisposable = CompositeDisposable()
    }

    private fun buildWebSocketUrl(
        host: String,
        port: Int,
        useInsecure: Boolean
    ): String {
        return buildString {
            if (useInsecure) {
                append("ws")
            } else {
                append("wss")
            }
            append("://$host")
            if (port != -1) {
                append(":$port")
            }
            append("/public-endpoint/device")
        }
    }

    companion object {
        private const val DEVICE_ID_KEY = "deviceId"
        private const val RABBITMQ = "RABBITMQ"
        /**
         * Client and server heartbeats use the same interval.
         */
        private const val CLIENT_HEART_BEAT_VALUE = 10_000L
        private const val SERVER_HEART_BEAT_VALUE = 10_000L
    }
}
