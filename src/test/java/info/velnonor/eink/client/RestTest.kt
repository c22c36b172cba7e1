package info.velnonor.eink.client

import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import info.velnonor.eink.client.api.calls.CallFactory
import info.velnonor.eink.client.api.calls.RegisterCall.RegisterCallFailure
import info.velnonor.eink.client.api.dto.deviceinfo.DeviceInfoCollector
import info.velnonor.eink.client.cache.CacheResult
import info.velnonor.eink.client.cache.ICache
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.rest.RetrofitProvider
import info.velnonor.eink.client.rest.failure.ApiFailure
import info.velnonor.eink.client.usecase.UseCaseFactory
import info.velnonor.eink.client.utils.getActivationCodeFile
import info.velnonor.eink.client.utils.hash
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The REST layer as the app wires it: Koin's call and use case factories against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RestTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val h by lazy { Harness(folder) }
    private val useCases by lazy { h.koin<UseCaseFactory>() }
    /**
     * Collected once, on first use inside a test, so it reflects the state after setUp has
     * installed the device.
     */
    private val deviceInfo by lazy { runBlocking { h.koin<DeviceInfoCollector>().collectBaseInfo() } }

    @Before
    fun setUp() {
        h.installed()
        // As MainActivity does on start: the REST client from the stored server URL.
        h.koin<RetrofitProvider>().initialize(h.stored { getServerUrl() })
    }

    @After
    fun tearDown() = h.close()

    /**
     * Uploads land under uploads/ in the test folder; for example, the first metrics upload is
     * metrics/1.json.
     */
    private fun upload(path: String): JsonObject =
        JsonParser.parseString(File(folder.root, "uploads/$path").readText()).asJsonObject

    /**
     * A Right result fails the cast with ClassCastException, so the test stops there instead of at
     * an assertion.
     */
    private fun <T> failure(result: Either<Failure, T>) = (result as Either.Left).failure

    @Test
    fun helloCallTellsServerFromNonServer() {
        fun hello(url: String) = runBlocking {
            h.koin<CallFactory>().getHelloServerCall().setServerUrl(url).executeSignageApiCall()
        }
        // Against the harness server the call succeeds with Unit.
        assertEquals(Either.Right(Unit), hello(h.server.url))

        val other = MockWebServer().apply {
            enqueue(MockResponse().setResponseCode(404))
            // MockWebServer serves queued responses in order: the first hello gets the 404 and the
            // second gets this JSON reply.
            enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("""{"status":"It works!"}"""))
            // Port 0 lets the system pick a free port on loopback.
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        val otherUrl = other.url("/").toString()
        assertTrue(failure(hello(otherUrl)) is ApiFailure.ProtocolError)
        // Even a 200 JSON reply from this server ends in Failure.ServerError, so this answer does
        // not pass as a signage server.
        assertEquals(Failure.ServerError, failure(hello(otherUrl)))
        other.shutdown()
        // After shutdown nothing answers at the URL, so the failure is a NetworkError rather than
        // a protocol one.
        assertTrue(failure(hello(otherUrl)) is ApiFailure.NetworkError)
    }

    @Test
    fun installStoresDeviceIdAndActivationCode() {
        assertEquals(Either.Right(Unit), runBlocking { useCases.getInstallUseCase().execute(deviceInfo) })
        val deviceId = h.stored { getDeviceId() }
        val code = h.stored { getActivationCode() }
        // Installing replaces the harness's preset id "device-1" with a new id, and the code it
        // gets is not empty.
        assertTrue(deviceId != "device-1" && code.isNotEmpty())
        // The server's device table stores this code under the new id.
        assertEquals(code, h.server.devices[deviceId])
        // The activation code is also written to a file.
        assertEquals(code, getActivationCodeFile(h.app).readText())
    }

    @Test
    fun registerAnswersEndInTheirFailureKinds() {
        fun register() = runBlocking { useCases.getRegisterUseCase().execute(deviceInfo) }
        h.server.deviceName = "Lobby"
        // The name given by the server comes back in the result and is stored.
        assertEquals("Lobby", (register() as Either.Right).right.deviceName)
        assertEquals("Lobby", h.stored { getDeviceName() })

        // Status 409 alone means the rate limiter; 404, 429 and 500 all mean a failure that waits.
        // The assertion message names the status on a mismatch.
        mapOf(
            404 to RegisterCallFailure.FailedWaitNeeded,
            409 to RegisterCallFailure.RateLimiterWaitNeeded,
            429 to RegisterCallFailure.FailedWaitNeeded,
            500 to RegisterCallFailure.FailedWaitNeeded,
        ).forEach { (status, kind) ->
            h.server.nextRegisterStatus = status
            assertEquals("status $status", kind, failure(register()))
        }
        // Moving to another server gives up on a conflict instead of waiting.
        h.server.nextRegisterStatus = 409
        // Built through CallFactory because moveToServer(true) is set on the call itself.
        val move = runBlocking {
            h.koin<CallFactory>().getRegisterCall().moveToServer(true).deviceInfo(deviceInfo).executeSignageApiCall()
        }
        assertEquals(RegisterCallFailure.Failed, failure(move))

        h.stored { setDeviceId("removed-on-server") }
        // An id that the server does not know turns the answer into InstallNeeded.
        assertEquals(RegisterCallFailure.InstallNeeded, failure(register()))

        h.server.shutdown()
        // An unreachable server while the network is up is a plain Failed.
        assertEquals(RegisterCallFailure.Failed, failure(register()))

        shadowOf(h.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED
            )
        )
        // With no active network the result is NetworkConnection, not Failed, even though the
        // server is still down.
        assertEquals(Failure.NetworkConnection, failure(register()))
    }

    @Test
    fun contentImageIsDownloadedOnceThenNotModifiedThenAgainAfterChange() {
        val image = h.image("content/a.png", Color.BLUE)
        val url = "${h.server.url}/api/storage/content/a.png"
        // On the IO dispatcher, as the main screen's register routine runs it.
        fun fetch() = runBlocking(Dispatchers.IO) { (h.koin<ICache>().fetchResource(url) as Either.Right).right }

        val first = fetch()
        // The first fetch downloads the file and reports it as changed.
        assertTrue(first.changed)
        assertArrayEquals(image.readBytes(), File(first.filePath).readBytes())

        // The second fetch reuses the same path, unchanged, after sending If-Modified-Since.
        assertEquals(CacheResult(first.filePath, false), fetch())
        assertTrue(h.server.requests.last().getHeader("If-Modified-Since") != null)

        // The red image replaces the file with a timestamp 60 s later, newer than the date the
        // cache sends.
        h.image("content/a.png", Color.RED).setLastModified(image.lastModified() + 60_000)
        assertEquals(CacheResult(first.filePath, true), fetch())
        // image is read again here, so it holds the bytes that the red write put in the file.
        assertArrayEquals(image.readBytes(), File(first.filePath).readBytes())

        // An image that cannot be written (a folder stands at its name) is a failure, not a path
        val blocked = "${h.server.url}/api/storage/content/b.png"
        h.image("content/b.png")
        // The cache file is named by the URL's hash plus .png in the downloads folder; a directory
        // at that name makes the write fail.
        File(h.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "${blocked.hash()}.png").mkdirs()
        assertEquals(Either.Left(Failure.UnknownError), runBlocking(Dispatchers.IO) { h.koin<ICache>().fetchResource(blocked) })
    }

    @Test
    fun metricsBatchReachesServerWithDeviceId() {
        assertEquals(Either.Right(Unit), runBlocking { useCases.getGatherMetricsUseCase().execute() })
        assertEquals(1, h.server.uploads["metrics"])
        // Takes the most recent metrics request, since other requests are recorded too.
        val request = h.server.requests.last { it.path!!.startsWith("/public-api/device/insertMetrics") }
        assertEquals("device-1", request.requestUrl!!.queryParameter("deviceId"))
        val metrics = upload("metrics/1.json").getAsJsonArray("metricsToInsert").map { it.asJsonObject }
        assertEquals(
            setOf("USED_SYS_MEM", "USED_APP_MEM", "USED_STORAGE", "NET_APP_RX", "NET_APP_TX", "NET_SYS_RX",
                "NET_SYS_TX", "WIFI_SIGNAL_DBM", "WIFI_SIGNAL_LEVEL", "BATTERY"),
            metrics.map { it["type"].asString }.toSet()
        )
        // Each data value must be a single integer in brackets, possibly negative, such as [-67].
        assertTrue(metrics.all { it["data"].asString.matches(Regex("""\[-?\d+]""")) })

        h.stored { setDeviceId("") }
        assertEquals(Failure.DeviceIdMissing, failure(runBlocking { useCases.getGatherMetricsUseCase().execute() }))
        // With the id missing, nothing is uploaded: the count stays at 1.
        assertEquals(1, h.server.uploads["metrics"])
    }

    @Test
    fun proofOfDisplayReportsOneEntryPerQuarterHourSinceLastReport() {
        fun gather() = runBlocking { useCases.getGatherProofOfDisplayUseCase().execute() }
        assertEquals(Either.Right(Unit), gather())
        // The first gather succeeds without uploading anything.
        assertNull(h.server.uploads["proofOfDisplay"])

        // The time that first gather left as its last report.
        val first = h.stored { getLastProofOfDisplayReportingTime() }
        // An hour back, at the last millisecond of its second (as likely as any other millisecond).
        h.stored { setLastProofOfDisplayReportingTime(first - 3_600_000 - first % 1000 + 999) }
        assertEquals(Either.Right(Unit), gather())
        assertEquals(1, h.server.uploads["proofOfDisplay"])
        val entries = upload("proofOfDisplay/1.json").getAsJsonArray("entries").map { it.asJsonObject }
        // One hour at 900_000 ms per entry gives 4 entries.
        assertEquals(4, entries.size)
        assertTrue(entries.all { it["deviceId"].asString == "device-1" && it["duration"].asLong == 900_000L })
        // Consecutive timestamps are exactly one quarter hour apart.
        assertEquals(listOf(900_000L, 900_000L, 900_000L), entries.zipWithNext { a, b -> b["timestamp"].asLong - a["timestamp"].asLong })

        // Less than a quarter hour since that report: nothing to send.
        assertEquals(Failure.InvalidParameter, failure(gather()))
        // The failed gather uploaded nothing.
        assertEquals(1, h.server.uploads["proofOfDisplay"])
    }
}
