/*
 * Robolectric tests of app start and install, each with a fresh Harness that the After hook closes
 * so that no activity, Koin context or server carries over into the next test. A test launches
 * MainActivity, acts through views, broadcasts or permission results, then polls with drive until
 * the screen, the stored preferences or the panel output reach the expected state. They cover the
 * default install screen, a stored device skipping install, installing against a live server,
 * refused URLs, a permission-guarded configuration broadcast and a permanently denied location
 * permission.
 */
package info.velnonor.eink.client

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.karumi.dexter.DexterActivity
import info.velnonor.eink.client.ui.install.InstallFragment
import info.velnonor.eink.client.ui.main.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.drive

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Lazy, so the harness is built inside the test, after the TemporaryFolder rule has created
     * its folder; building it at construction would call newFolder too early.
     */
    private val h by lazy { Harness(folder) }

    @After
    fun tearDown() = h.close()

    @Test
    fun freshStartShowsInstallScreenWithDefaultUrl() {
        h.launch()
        assertTrue(h.fragment() is InstallFragment)
        assertEquals("https://editor.example", h.view<EditText>(R.id.server_url_edit_text).text.toString())
    }

    @Test
    fun storedDeviceAndServerOpenMainScreen() {
        h.installed()
        h.launch()
        // A stored device id and server URL skip the install screen and go straight to the main
        // screen.
        assertTrue(drive(5) { h.fragment() is MainFragment })
    }

    @Test
    fun installScreenInstallsAgainstServerAndOpensMainScreen() {
        h.launch()
        h.install()
        // The device id is stored asynchronously, so the poll waits for both the main screen and a
        // non-empty id.
        assertTrue(drive(60) { h.fragment() is MainFragment && h.stored { getDeviceId() }.isNotEmpty() })
        assertEquals(h.server.url, h.stored { getServerUrl() })
        // The panel gets the picture carrying the install code, and the device name view shows the
        // stored activation code.
        assertTrue(drive(60) { h.epd.shown.any { it.endsWith("pictureWithInstallCode.jpg") } })
        assertEquals(h.stored { getActivationCode() }, h.view<TextView>(R.id.main_device_name).text.toString())
    }

    @Test
    fun urlWithoutHostIsRefused() {
        h.launch()
        // A string without a host is refused with a toast, the install screen stays and no URL is
        // stored.
        h.install("no host here")
        drive(2)
        assertEquals("The server url is invalid!", ShadowToast.getTextOfLatestToast())
        assertTrue(h.fragment() is InstallFragment)
        assertEquals("", h.stored { getServerUrl() })
    }

    @Test
    fun urlThatIsNoServerShowsErrorOnScreenAndPanel() {
        // Binds a free loopback port and closes it at once, so the URL points at a port nothing
        // listens on.
        val closedPort = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        h.launch()
        h.install("http://127.0.0.1:$closedPort")
        assertTrue(drive(60) { ShadowToast.getTextOfLatestToast() == "The server url is not a valid server url!" })
        assertTrue(drive(60) { h.epd.shown.isNotEmpty() })
        assertTrue(h.fragment() is InstallFragment)
    }

    @Test
    fun configurationBroadcastInstallsWithItsUrlOnlyFromPermittedSender() {
        h.launch()
        val configuration = Intent("info.velnonor.eink.client.intent.configuration").putExtra("serverUrl", h.server.url)
        h.app.sendBroadcast(configuration)
        // Without the configuration permission the broadcast is ignored: no main screen and no
        // stored URL.
        assertFalse(drive(5) { h.fragment() is MainFragment })
        assertEquals("", h.stored { getServerUrl() })

        // The same intent, once the permission is granted, installs with the broadcast's URL.
        shadowOf(h.app).grantPermissions(MainActivity.CONFIGURATION_PERMISSION)
        h.app.sendBroadcast(configuration)
        assertTrue(drive(60) { h.fragment() is MainFragment && h.stored { getServerUrl() } == h.server.url })
    }

    @Test
    fun permanentlyDeniedPermissionIsNotAskedAgain() {
        shadowOf(h.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        h.launch()
        assertFalse(h.view<View>(R.id.include_btn).isEnabled)
        // Builds the activity Dexter started, to read which permission request it made.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(h.app).nextStartedActivity).setup().get()
        val asked = shadowOf(dexter).lastRequestedPermission
        shadowOf(h.app).clearNextStartedActivities() // the system's permission dialog
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        drive(2)
        // After the permanent denial no further activity is started, and the install button
        // becomes enabled.
        assertNull(shadowOf(h.app).nextStartedActivity)
        assertTrue(h.view<View>(R.id.include_btn).isEnabled)
    }
}
