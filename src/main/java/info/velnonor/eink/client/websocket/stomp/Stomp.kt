package info.velnonor.eink.client.websocket.stomp

import okhttp3.OkHttpClient

object Stomp {

    enum class ConnectionProvider {
        OKHTTP
    }

    // One OkHttp client, and so one thread pool, for every STOMP client made here.
    private val okHttpClient by lazy { OkHttpClient() }

    /**
     * [url] is a ws:// or wss:// address. OKHTTP is the only provider, so [connectionProvider]
     * picks nothing yet.
     */
    fun over(connectionProvider: ConnectionProvider, url: String): StompClient =
        StompClient(okHttpClient, url)
}
