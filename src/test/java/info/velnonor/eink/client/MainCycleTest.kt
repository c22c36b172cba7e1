/*
 * End-to-end tests of the main screen's cycle under Robolectric: install, registration, panel
 * output, sleep timing, retries, cache handling and the buttons. Each test gets a fresh Harness
 * whose server records requests, devices and uploads and whose panel records shown paths and sleep
 * durations; the helpers received, registers and sleeps read those records. Tests poll with drive
 * until a condition holds, and several assert that a condition stays false for 25 s to show a 30 s
 * wait in between. Two tests call the fragment's own suspend methods through call, inside its
 * lifecycleScope, to reach single decisions directly.
 */
package info.velnonor.eink.client

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import info.velnonor.eink.client.cache.database.IDatabase
import info.velnonor.eink.client.event.BroadcastEvent
import info.velnonor.eink.client.event.EventPublisher
import info.velnonor.eink.client.ui.main.MainFragment
import info.velnonor.eink.client.usecase.RegisterUseCase.RegisterResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import stub.drive
import java.io.File
import java.time.Duration
import java.time.ZonedDateTime
import kotlin.math.abs

/**
 * The main screen's cycle, which waits 30 s at several points on
 * background dispatchers; kotlinx.coroutines.main.delay makes those delays run on the main
 * looper's virtual clock, which drive() moves. The property is read once per class loader, so the
 * class gets a sandbox of its own (the instrumented package named below exists nowhere else).
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["info.velnonor.eink.client.maincycle"])
class MainCycleTest {
    companion object {
        private const val MAIN_DELAY = "kotlinx.coroutines.main.delay"

        @JvmStatic
        @BeforeClass
        fun virtualDelays() {
            // Set before any test runs, so the main dispatcher reads it when it is first loaded in
            // this class's sandbox.
            System.setProperty(MAIN_DELAY, "true")
        }

        @JvmStatic
        @AfterClass
        fun realDelays() {
            // Cleared so that later test classes see real delays again.
            System.clearProperty(MAIN_DELAY)
        }
    }

    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Lazy so the harness is built after the TemporaryFolder rule has made its folder.
     */
    private val h by lazy { Harness(folder) }

    @After
    fun tearDown() = h.close()

    /** The JSON bodies of the [kind] requests (install, installDeviceByRule, register) the server received. */
    private fun received(kind: String): List<JsonObject> = h.server.requests
        .filter { it.requestUrl!!.encodedPath.endsWith("/$kind") }
        .map { JsonParser.parseString(it.body.clone().readUtf8()).asJsonObject }

    /**
     * Counts register requests so far; each read filters the whole request log again.
     */
    private val registers get() = received("register").size
    /**
     * Sleep durations in seconds the panel was asked for, in call order.
     */
    private val sleeps get() = h.epd.sleeps

    /** The "general" part of the device info the last [kind] request carried. */
    private fun deviceInfo(kind: String): JsonObject =
        JsonParser.parseString(received(kind).last()["deviceInfo"].asString)
            .asJsonObject["general"].asJsonObject

    /**
     * Fails the test when the main screen does not appear in time, so later casts are known to
     * succeed.
     */
    private fun mainFragment(): MainFragment {
        assertTrue(drive(30) { h.fragment() is MainFragment })
        return h.fragment() as MainFragment
    }

    /** Runs [block] in the fragment's scope, as its own handlers run, driving until it ends. */
    private fun <T> MainFragment.call(block: suspend MainFragment.() -> T): T {
        var result: Result<T>? = null
        // The result stays null until the block ends, which is what drive polls on; runCatching
        // carries any exception out so getOrThrow rethrows it on the test thread.
        lifecycleScope.launch { result = runCatching { block() } }
        assertTrue(drive(120) { result != null })
        return result!!.getOrThrow()
    }

    private fun click(id: Int) = h.view<View>(id).performClick()

    /** An installed device the server leaves unnamed and without content: one cycle, then sleep. */
    private fun cycledOnce() {
        h.installed()
        h.launch()
        // Exactly one sleep means the first cycle ran to its end, with nothing to show.
        assertTrue(drive(120) { sleeps.size == 1 })
    }

    @Test
    fun freshDeviceLearnsItsPanelAndInstallsWithDeviceInfo() {
        // The panel's reported size and name are what install must store and send as
        // nativeResolution and hostname.
        h.epd.apply { panelWidth = 1872; panelHeight = 1404; panelName = "Panel 13" }
        h.launch()
        h.install()
        assertTrue(drive(120) { h.epd.shown.any { it.endsWith("/pictureWithInstallCode.jpg") } })
        assertEquals(1872 to 1404, h.stored { getScreenWidth() to getScreenHeight() })
        val code = h.stored { getActivationCode() }
        assertEquals(code, h.server.devices[h.stored { getDeviceId() }])
        // The activation code is also written as activationCode.txt in the app's Documents folder.
        val file = File(h.app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "activationCode.txt")
        assertEquals(code, file.readText())
        assertEquals(code, h.view<TextView>(R.id.main_device_name).text.toString())
        val general = deviceInfo("install")
        assertEquals("1872x1404", general["nativeResolution"].asString)
        assertEquals("Panel 13", general["hostname"].asString)
    }

    @Test
    fun storedInstallRuleInstallsByRule() {
        shadowOf(h.app).grantPermissions(MainActivity.CONFIGURATION_PERMISSION)
        h.launch()
        h.app.sendBroadcast(
            Intent("info.velnonor.eink.client.intent.configuration")
                .putExtra("serverUrl", h.server.url).putExtra("installRuleKey", "lobby-rule")
        )
        // A register request means the rule install has finished and the cycle moved on.
        assertTrue(drive(120) { registers > 0 })
        // The rule key goes to installDeviceByRule exactly once, plain install is never called,
        // and the stored rule is cleared.
        assertEquals("lobby-rule", received("installDeviceByRule").single()["installKey"].asString)
        assertTrue(received("install").isEmpty())
        assertTrue(h.server.devices.containsKey(h.stored { getDeviceId() }))
        assertEquals("", h.stored { getInstallRule() })
        // Extra time to show that no install-code picture follows a rule install.
        drive(5)
        assertTrue(h.epd.shown.none { it.endsWith("/pictureWithInstallCode.jpg") })
    }

    @Test
    fun installFailureShowsErrorAndSleeps30Seconds() {
        h.launch()
        h.install()
        mainFragment()
        // Stopping the server after the main screen appears makes the install request fail.
        h.server.shutdown()
        // The failed install sleeps for 30 s, shows only the install error picture and stores no
        // device id.
        assertTrue(drive(120) { 30 in sleeps })
        assertTrue(h.epd.shown.single().endsWith("/InstallError.jpg"))
        assertEquals("", h.stored { getDeviceId() })
    }

    @Test
    fun registrationStoresSettingsAndSendsContentToPanel() {
        h.installed()
        h.image("content/lobby.png")
        h.server.apply {
            deviceName = "Lobby"; images = listOf("content/lobby.png"); rotation = 90; showName = true
            updateCron = "0 3 * * ?"; timeZone = "Europe/Budapest"; contentId = "content-7"
        }
        h.launch()
        assertTrue(drive(120) { sleeps.isNotEmpty() })
        h.stored {
            assertEquals("Lobby", getDeviceName())
            assertEquals(90, getRotation())
            assertTrue(getShowScreenName())
            assertEquals("0 3 * * ?", getUpdateCron())
            assertEquals("Europe/Budapest", getTimeZone())
            assertEquals("content-7", getContentId())
        }
        assertEquals("Europe/Budapest", h.epd.timeZone)
        assertEquals("Lobby", h.view<TextView>(R.id.main_device_name).text.toString())
        // Fetched through the cache, then scaled to the panel and turned by the rotation
        val url = "${h.server.url}/api/storage/content/lobby.png"
        // The cache maps the content URL to a local file; the panel is sent a resized copy beside
        // it.
        val cached = runBlocking(Dispatchers.IO) { h.koin<IDatabase>().getByUrl(url) }.rightOrNull!!
        val shown = h.epd.shown.single()
        assertEquals(cached.filePath + "-resized.png", shown)
        BitmapFactory.decodeFile(shown).run {
            // The 320x240 picture scaled by 5 is 1600x1200, and the 90 degree rotation makes it
            // 1200x1600.
            assertEquals(1200 to 1600, width to height)
            // The name is centred on its point (100, 140) of the 320x240 picture: scaled by 5 and
            // turned, that point is x = 1200 - 5 * 140 = 500, where the dark letters' columns centre.
            val lettered = (0 until width).filter { x -> (0 until height step 4).any { y -> Color.blue(getPixel(x, y)) < 100 } }
            // Columns are scanned on every fourth row; blue below 100 marks the dark letters
            // against the blue picture.
            assertTrue("name columns centre ${lettered.average()}", lettered.isNotEmpty() && abs(lettered.average() - 500) < 20)
        }
        // Asleep until the update cron's next time, 03:00
        val now = ZonedDateTime.now()
        // 03:00 today; if that has passed the target is 03:00 tomorrow, e.g. at 10:00 it is 17 h,
        // 61200 s, away.
        val three = now.withHour(3).withMinute(0).withSecond(0).withNano(0)
        val untilThree = Duration.between(now, if (three.isAfter(now)) three else three.plusDays(1)).seconds
        // 120 s of slack covers the time between the sleep call and this check.
        assertTrue("slept ${sleeps.single()} s, 03:00 is in $untilThree s", abs(sleeps.single() - untilThree) < 120)
    }

    @Test
    fun namedDeviceWithoutContentShowsUnassignedAndListens() {
        h.installed()
        h.server.deviceName = "Hall"
        h.launch()
        assertTrue(drive(120) { h.epd.shown.any { it.endsWith("/unassigned.jpg") } })
        // A named device without content shows the unassigned picture and subscribes to its
        // websocket topic.
        assertTrue(drive(30) { h.server.stomp.awaitSubscribed("device-1", 0) })
    }

    @Test
    fun deviceNotFoundClearsIdAndReinstallsAfter30Seconds() {
        h.stored { setServerUrl(h.server.url); setDeviceId("gone") }
        h.launch()
        // The server does not know the id "gone", so the first register clears the stored id.
        assertTrue(drive(30) { registers == 1 && h.stored { getDeviceId() }.isEmpty() })
        // No install within 25 s, but one within 120, shows the 30 s wait before reinstalling.
        assertFalse(drive(25) { received("install").isNotEmpty() })
        assertTrue(drive(120) { received("install").isNotEmpty() })
        assertTrue(drive(120) { h.server.devices.containsKey(h.stored { getDeviceId() }) })
    }

    @Test
    fun registerFailuresRetryIn30SecondsOrPowerOff() {
        h.installed()
        h.server.nextRegisterStatus = 409
        h.launch()
        // 409, 429 and 500 each wait 30 s and register again
        for (next in listOf(429, 500, null)) {
            // The server clears its pending status once it has used it, so null means the failing
            // register happened.
            assertTrue(drive(120) { h.server.nextRegisterStatus == null })
            val count = registers
            // Queues the next failure; null lets the last register in the loop succeed.
            h.server.nextRegisterStatus = next
            // No register within 25 s but one within 120 shows the 30 s retry after each failing
            // status.
            assertFalse(drive(25) { registers > count })
            assertTrue(drive(120) { registers > count })
        }
        // The failures never put the panel to sleep; only the successful register leads to one
        // sleep.
        assertTrue(sleeps.isEmpty())
        assertTrue(drive(120) { sleeps.size == 1 })
        // A register that gets no answer at all ends in sleep, not in another try
        h.server.shutdown()
        // The wake-up broadcast starts a cycle whose register now gets no answer at all.
        h.app.sendBroadcast(Intent("android.epdservice.action.RSP_WAKEUP"))
        assertTrue(drive(120) { sleeps.size == 2 })
        // The normal sleep and the no-answer sleep both last 120 s.
        assertEquals(listOf(120, 120), sleeps)
    }

    @Test
    fun panelResultStoresShowsAndUploadsOnlyOnSuccess() {
        cycledOnce()
        val picture = h.image("shown.png").path
        val imageView = h.view<ImageView>(R.id.main_currently_loaded_image)
        // Sends the panel's result broadcast for the picture and waits for the sleep that follows
        // it.
        fun panelAnswers(result: Int) {
            val count = sleeps.size
            h.app.sendBroadcast(
                Intent("android.epdservice.action.RSP_SENDIMAGE").putExtra("path", picture).putExtra("result", result)
            )
            assertTrue(drive(120) { sleeps.size > count })
        }
        // A nonzero result stores no path, shows no image and uploads no preview.
        panelAnswers(3)
        assertEquals("", h.stored { getLastLoadedPicture() })
        assertNull(imageView.drawable)
        assertNull(h.server.uploads["preview"])
        // Result 0 stores the path, shows the image and uploads exactly one preview.
        panelAnswers(0)
        assertEquals(picture, h.stored { getLastLoadedPicture() })
        assertNotNull(imageView.drawable)
        assertEquals(1, h.server.uploads["preview"])
    }

    @Test
    fun buttonsCheckForUpdateClearCacheAndClearImage() {
        h.installed()
        h.image("content/desk.png")
        h.server.apply { deviceName = "Desk"; images = listOf("content/desk.png") }
        h.launch()
        assertTrue(drive(120) { sleeps.isNotEmpty() })
        val downloads = h.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        // The downloaded content lands in the app's Downloads folder.
        assertTrue(downloads.list()!!.isNotEmpty())
        click(R.id.main_clear_cache_button)
        assertTrue(drive(120) { downloads.list()!!.isEmpty() })
        click(R.id.main_clear_image_button)
        // Clearing the image sends clear.jpg to the panel.
        assertTrue(drive(120) { h.epd.shown.last().endsWith("/clear.jpg") })
        val count = registers
        click(R.id.main_check_for_content_update_button)
        // Check for update runs a new register.
        assertTrue(drive(120) { registers > count })
    }

    @Test
    fun cacheRotationKeepsTheImageInUseAndWipesStaleFiles() {
        h.installed()
        h.image("content/teal.png", Color.rgb(0, 128, 128))
        h.server.apply {
            deviceName = "Gallery"; images = listOf("content/teal.png")
            rotateRules = listOf(JsonObject().apply {
                addProperty("strategy", "WIPE"); addProperty("threshold", "ALWAYS"); addProperty("urlPattern", "png")
            })
        }
        h.launch()
        assertTrue(drive(120) { sleeps.isNotEmpty() })
        val downloads = h.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        val inUse = downloads.list()!!.sorted()
        // One image leaves two files: the cached original and its resized copy.
        assertEquals(2, inUse.size)
        File(downloads, "stale-old.png").writeText("old")
        val eightDaysAgo = System.currentTimeMillis() - Duration.ofDays(8).toMillis()
        // Every file, in use or not, looks eight days old, so only being in use can keep a file.
        downloads.listFiles()!!.forEach { it.setLastModified(eightDaysAgo) }
        val count = sleeps.size
        click(R.id.main_check_for_content_update_button)
        assertTrue(drive(120) { sleeps.size > count })
        // The WIPE rule removed the stale file and kept both files in use.
        assertEquals(inUse, downloads.list()!!.sorted())
    }

    @Test
    fun wakeUpBroadcastAndUniversalKeyStartNewCycle() {
        cycledOnce()
        // A subscriber of the event's own class hears it beside the main screen's BroadcastEvent one
        var wakeUps = 0
        h.koin<EventPublisher>().subscribe(BroadcastEvent.OnWakeUp::class.java) { wakeUps++ }
        h.app.sendBroadcast(Intent("android.epdservice.action.RSP_WAKEUP"))
        // The wake-up starts the second cycle, and the class-specific subscriber hears it exactly
        // once.
        assertTrue(drive(120) { registers == 2 })
        assertEquals(1, wakeUps)
        // A key-down with code 290 also starts a cycle, the third register.
        h.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 290))
        assertTrue(drive(120) { registers == 3 })
    }

    @Test
    fun sharpPanelWithoutDeviceInfoFallsBackToSharpResolution() {
        // A Sharp device whose panel does not answer the device info request falls back to
        // 3200x1800, stored and sent in the register device info, with the manufacturer as
        // hostname.
        ShadowBuild.setManufacturer("Sharp")
        h.epd.answersDeviceInfo = false
        h.installed()
        h.launch()
        assertTrue(drive(120) { registers > 0 })
        assertEquals(3200 to 1800, h.stored { getScreenWidth() to getScreenHeight() })
        val general = deviceInfo("register")
        assertEquals("3200x1800", general["nativeResolution"].asString)
        assertEquals("Sharp", general["hostname"].asString)
    }

    @Test
    fun updateIsDueOnlyWithinAMinuteOfItsCron() {
        cycledOnce()
        val fragment = mainFragment()
        val now = ZonedDateTime.now()
        // Sets the cron and asks whether an update is due, both in the fragment's scope.
        fun due(cron: String) = fragment.call { preferences.setUpdateCron(cron); isUpdateNeeded() }
        // An empty cron counts as due.
        assertTrue(due(""))
        // The current minute and hour match, so the update is due.
        assertTrue(due("${now.minute} ${now.hour} * * ?"))
        // Twelve hours off, e.g. hour 9 gives 21, is not due; nor is text that does not parse as a
        // cron.
        assertFalse(due("${now.minute} ${(now.hour + 12) % 24} * * ?"))
        assertFalse(due("not a cron"))
    }

    @Test
    fun cacheListIsShownOrLeftToTheSocketOrSleptOn() {
        cycledOnce()
        val fragment = mainFragment()
        // On the IO dispatcher, as registration calls it
        fun handle(name: String?, urls: List<String>) = fragment.call {
            withContext(Dispatchers.IO) { handleCacheList(RegisterResult(name, null, null, null, null, urls)) }
        }
        // Named without content: nothing more, the websocket takes over
        assertTrue(handle("Desk", emptyList()).isRight)
        // No further sleep and no picture within 40 s.
        assertFalse(drive(40) { sleeps.size > 1 || h.epd.shown.isNotEmpty() })
        // Unnamed without content: asleep until the next wake-up
        assertTrue(handle(null, emptyList()).isRight)
        // An unnamed device with an empty list adds a second 120 s sleep.
        assertEquals(listOf(120, 120), sleeps)
        // Content: fetched and sent to the panel
        h.image("content/desk.png")
        // A content URL is fetched and sent to the panel, which shows exactly one picture.
        assertTrue(handle(null, listOf("${h.server.url}/api/storage/content/desk.png")).isRight)
        assertTrue(drive(120) { h.epd.shown.size == 1 })
    }
}
