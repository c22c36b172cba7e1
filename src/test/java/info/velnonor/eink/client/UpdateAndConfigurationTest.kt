package info.velnonor.eink.client

import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import android.view.View
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import info.velnonor.eink.client.advancedconfiguration.AdvancedConfigurationHandler
import info.velnonor.eink.client.api.dto.register.ConfigurationBase
import info.velnonor.eink.client.utils.Version
import info.velnonor.eink.client.utils.VersionParseException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.drive
import java.io.File
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class UpdateAndConfigurationTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val h by lazy { Harness(folder) }

    @After
    fun tearDown() = h.close()

    /**
     * asJsonObject throws if the text parses to something other than a JSON object.
     */
    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    /** An installed device with one content image and [configuration] in its registration answer. */
    private fun registers(vararg configuration: String) {
        h.image("content/a.png")
        h.server.images = listOf("content/a.png")
        // Each string becomes one configuration object in the answer, in the order given.
        h.server.advancedConfiguration = configuration.map(::json)
        h.installed()
        h.launch()
    }

    @Test
    fun newerReleaseIsDownloadedAndHandedToPanelButEqualOneIsNot() {
        val served = File(h.storage, "update/android-eink").apply { mkdirs() }
        // 1.0.22 is the version the Version test below treats as current, so the equal release is
        // not taken.
        val release = File(served, "release.txt").apply { writeText("1.0.22") }
        // 50,000 bytes following a pattern that repeats every 251 bytes; the final check compares
        // them byte for byte.
        File(served, "EinkClient-release.apk").writeBytes(ByteArray(50_000) { (it % 251).toByte() })
        registers()
        // The cycle went on to registration and its image: no update taken
        assertTrue(drive(60) { h.epd.shown.isNotEmpty() })
        val apk = File(h.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
        assertFalse(apk.exists())
        assertEquals(emptyList<String>(), h.epd.installed)

        release.writeText("1.0.23")
        // A newer release is then picked up through the check button, not through a new launch.
        h.view<View>(R.id.main_check_for_content_update_button).performClick()
        assertTrue(drive(60) { h.epd.installed.isNotEmpty() })
        // The downloaded APK goes to the panel service's install, not to the SDK as on Sharp.
        assertEquals(listOf(apk.path), h.epd.installed)
        assertArrayEquals(File(served, "EinkClient-release.apk").readBytes(), apk.readBytes())
    }

    @Test
    fun synchronizationAndScreenshotModeFromRegistrationAreApplied() {
        registers(
            """{"type":"CONFIG_SYNCHRONIZATION","syncPeriodMillis":600000,"syncPeriodCron":""}""",
            """{"type":"SCREENSHOT_MODE","enabled":false,"keepAliveThreshold":90000}""",
        )
        // The panel sleeps after the image for the configured period instead of the default 120 s
        assertTrue(drive(90) { h.epd.sleeps.isNotEmpty() })
        // A syncPeriodMillis of 600000 becomes a 600 s sleep.
        assertEquals(listOf(600), h.epd.sleeps)
        assertFalse(h.stored { getScreenshotModeEnabled() })
        // The keepAliveThreshold is stored as given, in milliseconds.
        assertEquals(90_000L, h.stored { getKeepAliveThreshold() })
    }

    @Test
    fun serverMoveStoresUrlAndRuleAndRestartsTheAppOrRollsBack() {
        val moved = "http://127.0.0.1:9/moved/"
        registers("""{"type":"SERVER_CONFIGURATION","serverUrl":"$moved","installRuleKey":"rule-7"}""")
        // Waits until an activity has been started, without consuming it.
        assertTrue(drive(60) { shadowOf(h.app).peekNextStartedActivity() != null })
        assertEquals(moved, h.stored { getServerUrl() })
        assertEquals("rule-7", h.stored { getInstallRule() })
        val restart = shadowOf(h.app).nextStartedActivity
        val main = ComponentName(h.app, MainActivity::class.java)
        assertEquals(main, restart.component)
        // The restart clears the task rather than stacking a new MainActivity.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        // Without a launch intent the app cannot restart: the stored URL goes back
        shadowOf(h.app.packageManager).clearIntentFilterForActivity(main)
        // The handler is run directly with a second URL. The stored URL stays the first move's
        // value, so this URL is never kept.
        runBlocking {
            h.koin<AdvancedConfigurationHandler>().handleConfiguration(
                ConfigurationBase(listOf(json("""{"type":"SERVER_CONFIGURATION","serverUrl":"http://127.0.0.1:10/"}""")))
            )
        }
        assertEquals(moved, h.stored { getServerUrl() })
        // The restart above was already taken off the queue, so null means no new start.
        assertNull(shadowOf(h.app).nextStartedActivity)
    }

    @Test
    fun wakeUpDelayComesFromTheNearestValidCronOrElseFromThePeriod() {
        val preferences = h.koin<IPreferences>()
        /** A cron firing at the minute [minutes] from now, every hour. */
        fun cronIn(minutes: Long) = "${LocalTime.now().plusMinutes(minutes).minute} * * * ?"
        suspend fun delay() = preferences.getNextWakeUpDelayInSeconds()
        runBlocking {
            // With no period and no cron set, the delay is 120 s.
            assertEquals(120, delay())
            preferences.setSyncPeriod(600_000)
            assertEquals(600, delay())
            preferences.setSynchronizationCron(cronIn(10))
            // The sync cron fires at second 0 of a minute 10 minutes ahead, so the delay is 600 s
            // minus the seconds already past in this minute, with slack below.
            assertTrue(delay() in 530..600)
            preferences.setUpdateCron(cronIn(20))
            // An update cron 20 minutes ahead is later than the sync cron, so the nearer cron
            // still decides.
            assertTrue(delay() in 530..600)
            preferences.setSynchronizationCron(cronIn(30))
            // Now the update cron at 20 minutes is nearest, and it wins over the 600 s period even
            // though it is longer.
            assertTrue(delay() in 1130..1200)
            preferences.setSynchronizationCron("not a cron")
            // An unparsable sync cron is skipped, and the update cron still decides.
            assertTrue(delay() in 1130..1200)
            preferences.setUpdateCron("61 * * * ?")
            // Minute 61 makes the update cron invalid as well; with no valid cron left, the period
            // applies.
            assertEquals(600, delay())
            // A cron due now still sleeps a minute
            preferences.setUpdateCron("* * * * ?")
            assertEquals(60, delay())
        }
    }

    @Test
    fun versionsCompareByNumberOnlyWithinTheSameKind() {
        val v: (String) -> Version = { Version.from(it) }
        val current = v("1.0.22")
        assertEquals(-1, current.compareTo(v("1.0.23")))
        // Each part is compared as a number, so 10 ranks above 9.
        assertEquals(1, v("1.0.10").compareTo(v("1.0.9")))
        assertEquals(1, v("1.1.0").compareTo(v("1.0.99")))
        // Suffixes play no part in compareTo.
        assertEquals(0, current.compareTo(v("1.0.22-debug")))
        assertEquals(current, v("1.0.22"))
        // Everything after the numbers splits on '-' into the suffix list.
        assertEquals(listOf("debug", "x"), v("1.2.3-debug-x").suffixes)

        // Release and debug builds are not compared with each other; a development build with nothing
        assertTrue(current.isValidCompare(v("1.0.23")))
        assertFalse(current.isValidCompare(v("1.0.23-debug")))
        assertFalse(v("1.0.22-debug").isValidCompare(v("1.0.23")))
        assertTrue(v("1.0.22-debug").isValidCompare(v("1.0.23-debug")))
        assertFalse(v("1.0.22-development").isValidCompare(v("1.0.23")))
        assertNotEquals(v("1.0.22-development"), v("1.0.22-development"))

        // Two parts are refused by the parser; a part that is not a number fails in the number
        // conversion instead.
        assertThrows(VersionParseException::class.java) { v("1.0") }
        assertThrows(NumberFormatException::class.java) { v("1.0.x") }
    }
}
