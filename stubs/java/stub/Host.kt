// The host's part that a device does by itself, done here under Robolectric: the main looper runs
// and its clock moves on, while the app's background threads get real time to work.
package stub

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives the main looper, half a second of its clock per step, until [done] or [seconds] of it passed. */
fun drive(seconds: Int, done: () -> Boolean = { false }): Boolean {
    val looper = shadowOf(Looper.getMainLooper())
    repeat(seconds * 2) {
        looper.idleFor(Duration.ofMillis(500))
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}
