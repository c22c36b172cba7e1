package info.velnonor.eink.client

import android.content.Intent
import android.os.DeadObjectException
import com.example.epdservice.IEPDAidlCallback
import com.example.epdservice.IEPDAidlInterface
import com.example.epdservice.USBConnectionService
import info.velnonor.eink.client.event.EventPublisher
import info.velnonor.eink.client.event.ServiceEvent
import info.velnonor.eink.client.service.EpdServiceConnector
import jp.co.welrirel.visualsolutions.idpiwb.sdk.SDKClient
import jp.co.welrirel.visualsolutions.idpiwb.sdk.epd.EpdHelper
import jp.co.welrirel.visualsolutions.idpiwb.sdk.internal.ISDKClient
import jp.co.welrirel.visualsolutions.idpiwb.sdk.sysetm.SystemHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import stub.drive
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PanelServiceTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Lazy, so the Harness is built only inside a test, after the TemporaryFolder rule has created
     * its folder.
     */
    private val h by lazy { Harness(folder) }

    /** ISDKClient is a process-wide singleton: every test starts without a connection of an earlier one. */
    @Before
    fun forgetSdkConnection() {
        // Field.set with a null receiver works only because the field is static; it runs before
        // any test touches the harness.
        ISDKClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Because h is lazy, a test that never used the harness has one built here just to be closed.
     */
    @After
    fun tearDown() = h.close()

    /**
     * The subscription is made before the connector is handed out, so every event from a later
     * bind() lands in the list, in order.
     */
    private fun connector(): Pair<EpdServiceConnector, MutableList<ServiceEvent>> {
        val events = mutableListOf<ServiceEvent>()
        h.koin<EventPublisher>().subscribe(ServiceEvent::class.java) { events += it }
        return h.koin<EpdServiceConnector>() to events
    }

    /** Runs [call] through the connector on the main looper; the job completes once it was made or dropped. */
    private fun EpdServiceConnector.call(call: (IEPDAidlInterface) -> Unit) =
        CoroutineScope(Dispatchers.Main).launch { executeServiceCall { call(it) } }

    @Test
    fun mainCycleImageGoesToPanelAndItsResultComesBackThroughCallback() {
        h.image("content/a.png")
        h.server.images = listOf("content/a.png")
        // Marks the device as installed and then starts the app, so the main cycle runs straight
        // to registration and the served image.
        h.installed()
        h.launch()
        assertTrue(drive(60) { h.stored { getLastLoadedPicture() }.isNotEmpty() })
        // The stored picture is the path the panel reported back with RSP_SENDIMAGE
        assertEquals(listOf(h.stored { getLastLoadedPicture() }), h.epd.shown)
    }

    @Test
    fun callWaitsForReadyServiceAndIsDroppedWhenItNeverGetsReady() {
        val (connector, _) = connector()
        connector.bind()
        drive(1)

        // A status of -1 keeps the service not ready. The queued call is still waiting after 20
        // steps and is gone after 12 more, so it is dropped somewhere between 20 and 32 steps.
        h.epd.serviceStatus = -1
        val dropped = connector.call { it.powerOff(11) }
        drive(20)
        assertTrue(dropped.isActive)
        drive(12)
        assertTrue(dropped.isCompleted)
        // The dropped call never reached powerOff, so no sleep was recorded.
        assertEquals(emptyList<Int>(), h.epd.sleeps)

        val waited = connector.call { it.powerOff(22) }
        drive(5)
        // Readiness arrives 5 steps into the wait, and the waiting call then runs within 3 more
        // steps.
        h.epd.serviceStatus = 0
        assertTrue(drive(3) { waited.isCompleted })
        assertEquals(listOf(22), h.epd.sleeps)
    }

    @Test
    fun connectionEventsFollowCallbackRegistrationAndDisconnect() {
        val (connector, events) = connector()
        connector.bind()
        drive(1)
        // A single bind gives exactly one ServiceConnected.
        assertEquals(listOf(ServiceEvent.ServiceConnected), events)

        // The service went away: the interface is cleared, so a later call is dropped after its wait
        val connection = shadowOf(h.app).boundServiceConnections.single()
        connection.onServiceDisconnected(USBConnectionService.COMPONENT)
        assertEquals(ServiceEvent.ServiceDisconnected, events.last())
        val call = connector.call { it.powerOff(33) }
        // 32 steps covers the window in which the previous test dropped a call that was never
        // ready.
        drive(32)
        assertTrue(call.isCompleted)
        assertEquals(emptyList<Int>(), h.epd.sleeps)

        // A service whose callback registration fails is not reported as connected
        val intent = Intent().setComponent(USBConnectionService.COMPONENT)
        val panel = IEPDAidlInterface.Stub.asInterface(h.epd.onBind(intent))
        // Delegates every method to the real panel binder except registerCallback, which throws.
        // asBinder returns the wrapper, so Robolectric hands this object to the connector.
        val failing = object : IEPDAidlInterface.Stub(), IEPDAidlInterface by panel {
            override fun asBinder() = this
            override fun registerCallback(callback: IEPDAidlCallback?) = throw DeadObjectException()
        }
        // Only binds for this intent get the failing stub; earlier bindings are left as they were.
        shadowOf(h.app).setComponentNameAndServiceForBindServiceForIntent(intent, USBConnectionService.COMPONENT, failing)
        // Cleared so that the assertion below sees only what the second bind published.
        events.clear()
        connector.bind()
        drive(1)
        assertEquals(emptyList<ServiceEvent>(), events)
    }

    @Test
    fun updateOnSharpPanelGoesThroughSdkService() {
        ShadowBuild.setManufacturer("Sharp")
        File(h.storage, "update/android-eink").mkdirs()
        File(h.storage, "update/android-eink/release.txt").writeText("1.0.23")
        // 4096 bytes counting up from the index; toByte() wraps them into the signed range.
        File(h.storage, "update/android-eink/EinkClient-release.apk").writeBytes(ByteArray(4096) { it.toByte() })
        h.installed()
        h.launch()
        assertTrue(drive(60) { h.standIns.sdk.calls.isNotEmpty() })
        // "Download" is the value of Environment.DIRECTORY_DOWNLOADS, the folder the other update
        // test reads update.apk from.
        val apk = File(h.app.getExternalFilesDir("Download"), "update.apk")
        assertEquals(listOf("installApkSilent ${apk.absolutePath} -> true"), h.standIns.sdk.calls)
        assertEquals(emptyList<String>(), h.epd.installed)
    }

    @Test
    fun sdkHelpersReachSdkServiceAndReturnItsAnswers() {
        val image = h.image("panel/shown.png").path
        val missing = File(h.storage, "missing.png").path
        assertFalse("not connected yet", EpdHelper().sendImage(image, 0))

        // A connected callback may ask for another one, which then runs too
        var connected = false
        // Only the inner connect's callback sets the flag, so the wait passes only if the nested
        // request ran as well.
        SDKClient.getInstance().connect(h.app) { SDKClient.getInstance().connect(h.app) { connected = true } }
        assertTrue(drive(2) { connected })

        val epd = EpdHelper()
        assertTrue(epd.sendImage(image, 0))
        // sendImage returns the SDK's answer for the file: true for the image that exists, false
        // for the missing path.
        assertFalse(epd.sendImage(missing, 1))
        epd.sleep(60)
        epd.setSleepable(false)
        val system = SystemHelper()
        system.reboot()
        assertTrue(system.setSystemTimeClock(2024, 2, 29, 12, 30, 0))
        // 2024 is a leap year, so its 29 February is accepted; the same date in 2023 is refused.
        assertFalse(system.setSystemTimeClock(2023, 2, 29, 12, 30, 0))
        assertFalse(system.installApkSilent(missing))
        // A completion callback that starts the next install or capture gets that one's outcome too
        val installed = mutableListOf<Boolean>()
        // The call returns true at once, and its outcomes arrive later through the callback. The
        // first outcome, true, starts the install of the missing file, which reports false.
        assertTrue(system.installApkSilent(image) { installed += it; if (installed.size == 1) system.installApkSilent(missing) { installed += it } })
        val captured = mutableListOf<String>()
        system.saveScreenCapture("capture.png") { captured += it; if (captured.size == 1) system.saveScreenCapture("again.png") { captured += it } }
        drive(1)
        assertEquals(listOf(true, false), installed)
        val capture = File(captured.first())
        assertEquals(listOf(capture.path, File(capture.parent, "again.png").path), captured)
        // The capture file holds exactly the bytes of the image that was sent.
        assertEquals(File(image).readBytes().toList(), capture.readBytes().toList())
        // In the log, both nested calls come after the first capture, so each callback runs only
        // after the calls that came before it were made.
        assertEquals(
            listOf(
                "epdSendImage $image 0 -> true", "epdSendImage $missing 1 -> false",
                "epdGoToSleep 60", "epdSetSleepable false", "reboot",
                "setSystemTimeClock 2024-2-29 12:30:0 -> true", "setSystemTimeClock 2023-2-29 12:30:0 -> false",
                "installApkSilent $missing -> false", "installApkSilentWithCallback $image -> true",
                "saveScreenCapture capture.png -> ${capture.path}", "installApkSilentWithCallback $missing -> false",
                "saveScreenCapture again.png -> ${captured[1]}",
            ),
            h.standIns.sdk.calls
        )
    }
}
