// Stand-in for the maker's SDK service, bound by ISDKClient (its action and package). It answers
// from what it is given: installs and images check their file, the callbacks get the outcome. Each
// call and its outcome is recorded in `calls` so a run can print them.
package jp.co.welrirel.visualsolutions.idpiwb.sdk

import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.File
import java.time.LocalDateTime

class SDKService : Service() {

    val calls = mutableListOf<String>()
    private var lastShown: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private val binder = object : ISDKService.Stub() {
        override fun epdSendImage(fileName: String, updateMode: Int): Boolean {
            val shown = File(fileName).isFile && BitmapFactory.decodeFile(fileName) != null
            if (shown) lastShown = fileName
            calls += "epdSendImage $fileName $updateMode -> $shown"
            return shown
        }

        override fun epdGoToSleep(seconds: Int) {
            calls += "epdGoToSleep $seconds"
        }

        override fun epdSetSleepable(sleepable: Boolean) {
            calls += "epdSetSleepable $sleepable"
        }

        override fun reboot() {
            calls += "reboot"
        }

        override fun setSystemTimeClock(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Boolean {
            val valid = runCatching { LocalDateTime.of(year, month, day, hour, minute, second) }.isSuccess
            calls += "setSystemTimeClock $year-$month-$day $hour:$minute:$second -> $valid"
            return valid
        }

        override fun installApkSilent(apkPath: String): Boolean {
            val installed = File(apkPath).isFile
            calls += "installApkSilent $apkPath -> $installed"
            return installed
        }

        override fun installApkSilentWithCallback(apkPath: String, callback: ISDKInstallApkSilentCallback): Boolean {
            val installed = File(apkPath).isFile
            calls += "installApkSilentWithCallback $apkPath -> $installed"
            mainHandler.post { callback.onComplete(installed) }
            return installed
        }

        /** The capture is the image last shown, copied to [path] (relative names go to the cache dir). */
        override fun saveScreenCapture(path: String, callback: ISDKScreenCaptureCallback) {
            val target = File(path).takeIf { it.isAbsolute } ?: File(cacheDir, path)
            val result = lastShown?.let { shown ->
                runCatching { File(shown).copyTo(target, overwrite = true).path }.getOrNull()
            } ?: ""
            calls += "saveScreenCapture $path -> $result"
            mainHandler.post { callback.onScreenCaptureComplete(result) }
        }
    }

    override fun onBind(intent: Intent): IBinder = binder
}
