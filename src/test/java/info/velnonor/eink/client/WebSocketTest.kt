package info.velnonor.eink.client

import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.gson.JsonObject
import info.velnonor.eink.client.event.EventPublisher
import info.velnonor.eink.client.websocket.WebSocketConnection
import info.velnonor.eink.client.websocket.WebSocketMessageProcessor
import info.velnonor.eink.client.websocket.event.WebSocketEvent
import info.velnonor.eink.client.websocket.event.WebSocketEvent.OnWebSocketError
import info.velnonor.eink.client.websocket.event.WebSocketEvent.OnWebSocketStateChange
import info.velnonor.eink.client.websocket.stomp.dto.StompMessage
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.drive
import java.net.InetAddress
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class WebSocketTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val h by lazy { Harness(folder) }
    /**
     * Used for the install, for every command and for the subscribed topic name.
     */
    private val deviceId = "device-ws"

    @After
    fun tearDown() = h.close()

    /** A named device without content: registration leaves it waiting on the websocket. */
    private fun waitingDevice() {
        h.server.deviceName = "Lobby"
        h.installed(deviceId)
        h.launch()
        assertTrue(drive(60) { h.server.stomp.awaitSubscribed(deviceId, 0) })
    }

    /**
     * Synchronized because events are added from the websocket client's threads while the test
     * reads the list.
     */
    private fun events() = Collections.synchronizedList(mutableListOf<WebSocketEvent>()).also { events ->
        h.koin<EventPublisher>().subscribe(WebSocketEvent::class.java) { events += it }
    }

    private fun command(type: String, data: JsonObject = JsonObject()) =
        assertEquals(1, h.server.stomp.sendCommand(deviceId, type, data))

    @Test
    fun screenshotReadyShowsTheNewImageAndUnknownCommandIsDropped() {
        waitingDevice()
        val before = h.epd.shown.size
        command("REBOOT_THE_WORLD")
        // A payload that is not JSON, or JSON null, is dropped without an uncaught failure
        val uncaught = Collections.synchronizedList(mutableListOf<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught throwables from any thread while the bad payloads are processed.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            listOf("not json", "null").forEach {
                // Fed straight to the processor, bypassing the socket.
                h.koin<WebSocketMessageProcessor>().processWebSocketBody(StompMessage("MESSAGE", emptyMap(), it))
            }
            drive(2)
        } finally {
            // Restored in finally, so later tests keep the original handler even if processing
            // throws.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), uncaught)
        h.image("shots/ready.png", Color.RED)
        command("SCREENSHOT_IS_READY", JsonObject().apply {
            addProperty("absolutePath", "${h.server.url}/api/storage/shots/ready.png")
        })
        // The screenshot URL points at the red image just served, and the panel must show one more
        // image than before.
        assertTrue(drive(30) { h.epd.shown.size > before })
        val shown = BitmapFactory.decodeFile(h.epd.shown.last()).getPixel(10, 10)
        // The pixel checks allow some loss in decoding, but the shown image must still be red, not
        // the default content.
        assertTrue(Color.red(shown) > 200 && Color.blue(shown) < 60)
        // Neither the unknown command nor the screenshot restarted the app.
        assertNull(shadowOf(h.app).nextStartedActivity)
    }

    @Test
    fun deviceAssignedRestartsTheApp() {
        waitingDevice()
        command("DEVICE_ASSIGNED")
        // Waits for a started activity without consuming it, so it can be checked below.
        assertTrue(drive(10) { shadowOf(h.app).peekNextStartedActivity() != null })
        val restart = shadowOf(h.app).nextStartedActivity
        assertEquals(ComponentName(h.app, MainActivity::class.java), restart.component)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun keepAliveTimerClosesSocketAndPowersOff() {
        // Long enough that the real time the socket takes to open, while drive() moves the
        // virtual clock, cannot use it up before the checks below.
        h.stored { setKeepAliveThreshold(300_000) }
        waitingDevice()
        val events = events()
        // The unassigned image's power-off comes first, then the one after the timer
        assertTrue(drive(60) { h.epd.sleeps.size == 1 })
        assertTrue(h.server.stomp.awaitSubscribed(deviceId, 0))
        assertTrue(drive(300) { !h.server.stomp.awaitSubscribed(deviceId, 0) })
        assertEquals(OnWebSocketStateChange(false), events.last())
        assertTrue(drive(40) { h.epd.sleeps.size == 2 })
        // Both power-offs use 120 s, the default delay when no period is configured.
        assertEquals(listOf(120, 120), h.epd.sleeps)
    }

    /**
     * A STOMP server of the test's own that misbehaves after CONNECTED: it closes the socket, or
     * stays silent (no heart-beats) as a RabbitMQ broker, remembering the destinations subscribed.
     */
    private class BrokenBroker(closes: Boolean) : WebSocketListener() {
        /**
         * The destination line of each SUBSCRIBE frame, in the order received.
         */
        val subscribed = Collections.synchronizedList(mutableListOf<String>())
        private val closeAfterConnect = closes
        /**
         * Every request gets a websocket upgrade, served by this listener, with a Server header
         * naming RabbitMQ.
         */
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    MockResponse().setHeader("Server", "RabbitMQ").withWebSocketUpgrade(this@BrokenBroker)
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }

        /**
         * Only frames starting with CONNECT get a reply; SUBSCRIBE frames are just recorded, and
         * all other text is ignored.
         */
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text.startsWith("SUBSCRIBE")) subscribed += text.lines().first { it.startsWith("destination:") }
            if (!text.startsWith("CONNECT")) return
            // Announces 10 s heart-beats both ways and ends the frame with the NUL that STOMP
            // requires; the silent broker then never sends a heart-beat.
            webSocket.send("CONNECTED\nversion:1.2\nheart-beat:10000,10000\n\n\u0000")
            if (closeAfterConnect) webSocket.close(1001, "going away")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the client's close with the same code, so the closing handshake completes.
            webSocket.close(code, null)
        }
    }

    /** Waits in real time: the STOMP client runs on its own threads and clock. */
    private fun eventually(seconds: Int, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        // Checks every 50 ms until the deadline.
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(50)
        // Checked once more after the loop, so a condition that became true at the deadline still
        // counts.
        return done()
    }

    @Test
    fun connectionFailureCloseAndMissedHeartBeatReportDisconnectAndError() {
        val connection = h.koin<WebSocketConnection>()
        val events = events()
        fun run(url: String): List<WebSocketEvent> {
            // A new socket for each URL.
            connection.create(url)
            // Cleared before connecting, so the result holds only this attempt's events.
            events.clear()
            connection.connect(deviceId)
            assertTrue(eventually(60) { OnWebSocketError in events })
            // A copy, so later events do not change the list being compared.
            return events.toList()
        }

        // Started and then shut down at once, which leaves a URL with nothing listening.
        val nobody = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0); shutdown() }
        // The socket never opens, so there is no true state, only false and then the error.
        assertEquals(listOf(OnWebSocketStateChange(false), OnWebSocketError), run(nobody.url("/").toString()))

        val closing = BrokenBroker(closes = true)
        // The socket opens and then the broker closes it, giving true, false and error in that
        // order.
        assertEquals(
            listOf(OnWebSocketStateChange(true), OnWebSocketStateChange(false), OnWebSocketError),
            run(closing.server.url("/").toString())
        )

        val silent = BrokenBroker(closes = false)
        // Without heart-beats the silent broker gets the same sequence as the closing one.
        assertEquals(
            listOf(OnWebSocketStateChange(true), OnWebSocketStateChange(false), OnWebSocketError),
            run(silent.server.url("/").toString())
        )
        // Exactly one subscription, to this device's command topic.
        assertEquals(listOf("destination:/topic/device.command.$deviceId"), silent.subscribed)
        // The connection is destroyed before the brokers' servers shut down.
        connection.destroy()
        closing.server.shutdown()
        silent.server.shutdown()
    }
}
