package info.velnonor.eink.client

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.TemporaryFolder
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stub.bindStandIns
import stub.drive
import stub.server.ContentServer
import java.io.Closeable
import java.io.File

/** The app as a device runs it: the stand-in server, panel and SDK service, then MainActivity. */
class Harness(folder: TemporaryFolder) : Closeable {
    val app: Application = ApplicationProvider.getApplicationContext()
    val storage: File = folder.newFolder("storage")
    val server = ContentServer(storage, folder.newFolder("uploads")).apply { start() }
    val standIns = bindStandIns(app)
    val epd get() = standIns.epd
    lateinit var activity: MainActivity
    private var controller: ActivityController<MainActivity>? = null

    init {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    fun <T> stored(block: suspend IPreferences.() -> T): T = runBlocking { koin<IPreferences>().block() }

    /** A solid image of the given colour in the server's storage, served as /api/storage/[path]. */
    fun image(path: String, color: Int = Color.BLUE): File = File(storage, path).apply {
        parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller!!.get()
        drive(1)
        return activity
    }

    fun fragment(): Fragment? =
        activity.supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment

    /** Types the URL into the install screen and presses Install, as a user does. */
    fun install(url: String = server.url) {
        activity.findViewById<EditText>(R.id.server_url_edit_text).setText(url)
        activity.findViewById<View>(R.id.include_btn).performClick()
    }

    /** A device already installed against the stand-in server. */
    fun installed(deviceId: String = "device-1") {
        server.devices[deviceId] = "123456"
        stored { setServerUrl(server.url); setDeviceId(deviceId) }
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    /** Ends the activity, so its cycle's coroutines stop with it and leave the next test alone. */
    override fun close() {
        runCatching { controller?.pause()?.stop()?.destroy() }
        stopKoin()
        server.shutdown()
    }
}
