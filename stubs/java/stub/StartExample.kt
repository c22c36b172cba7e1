// The start: does the host's part of a device under Robolectric and no more. It starts the
// stand-in content server with one content image, binds the stand-in EPD and SDK services, launches
// MainActivity, types the server's address into the install screen, drives the main looper through
// one cycle, prints what the screens, the panel and the server saw, and saves a PNG of the screen.
// Run it with: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
package stub

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import info.velnonor.eink.client.MainActivity
import info.velnonor.eink.client.R
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.ContentServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val work = Files.createTempDirectory("eink-start").toFile()
        val storage = File(work, "storage")
        File(storage, "content").mkdirs()
        val content = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 90, 160)) }
        File(storage, "content/lobby.png").outputStream().use { content.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val server = ContentServer(storage, File(work, "uploads")).apply {
            deviceName = "Lobby screen"
            images = listOf("content/lobby.png")
            start()
        }

        val app = ApplicationProvider.getApplicationContext<Application>()
        val standIns = bindStandIns(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        drive(1)
        val urlField = activity.findViewById<EditText>(R.id.server_url_edit_text)
        println("Install screen: server URL field shows '${urlField.text}'; typing ${server.url} and pressing Install")
        urlField.setText(server.url)
        activity.findViewById<View>(R.id.include_btn).performClick()

        val done = drive(180) { standIns.epd.shown.size >= 2 && standIns.epd.sleeps.size >= 2 }
        val name = activity.findViewById<TextView>(R.id.main_device_name)?.text
        println("Main screen: device name '$name' (cycle ${if (done) "finished" else "still running"})")
        println("Panel showed: ${standIns.epd.shown.map { File(it).name }}; went to sleep for ${standIns.epd.sleeps} s")
        println("Server installed devices ${server.devices.keys} and received uploads ${server.uploads}")

        val screen = activity.window.decorView
        val png = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(png))
        val file = File("target/start-screen.png").absoluteFile
        file.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $file")

        stopKoin()
        server.shutdown()
    }
}
