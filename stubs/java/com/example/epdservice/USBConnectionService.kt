// Stand-in for the panel's EPD service (com.example.epdservice), which the app binds through
// EpdServiceConnector. It does the panel's part: decodes the images it is sent and answers through
// the registered callback. The panel's settings are plain properties a run may change; what was
// shown, the sleeps and the installs are recorded so a run can print them.
package com.example.epdservice

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.File
import jp.co.welrirel.visualsolutions.idpiwb.sdk.epd.EpdHelper

class USBConnectionService : Service() {

    companion object {
        val COMPONENT = ComponentName("com.example.epdservice", "com.example.epdservice.USBConnectionService")
        const val ACTION_SEND_IMAGE = "android.epdservice.action.RSP_SENDIMAGE"
        const val ACTION_DEVICE_INFO = "android.epdservice.action.RSP_GETDEVICEINFO"
    }

    var panelName = "Stand-in EPD"
    var firmware = "1.0.0"
    var panelWidth = 1600
    var panelHeight = 1200
    var serialNumber = "EPD-0001"
    var serviceVersion = "1.0"
    var alarmPowerOn = true
    var serviceStatus = 0
    /** Off: getEPDInfo goes unanswered, as from a panel that does not report its info. */
    var answersDeviceInfo = true

    val shown = mutableListOf<String>()
    val sleeps = mutableListOf<Int>()
    val installed = mutableListOf<String>()
    var timeZone: String? = null
        private set

    private var callback: IEPDAidlCallback? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private val binder = object : IEPDAidlInterface.Stub() {
        override fun registerCallback(callback: IEPDAidlCallback?) {
            this@USBConnectionService.callback = callback
        }

        override fun unregisterCallback() {
            callback = null
        }

        override fun getServiceStatus() = this@USBConnectionService.serviceStatus

        override fun powerOff(seconds: Int) {
            sleeps += seconds
        }

        override fun sendImage(path: String, x: Int, y: Int, width: Int, height: Int, fullUpdate: Boolean, rotation: Int) {
            val result = when {
                !File(path).isFile -> EpdHelper.RST_FILE_NOT_EXIST
                BitmapFactory.decodeFile(path) == null -> EpdHelper.RST_DECODE_FAILED
                else -> EpdHelper.RST_SUCCESS
            }
            if (result == EpdHelper.RST_SUCCESS) shown += path
            answer(Intent(ACTION_SEND_IMAGE).putExtra("path", path).putExtra("result", result))
        }

        override fun getEPDInfo() {
            if (!answersDeviceInfo) return
            answer(
                Intent(ACTION_DEVICE_INFO)
                    .putExtra("panelName", panelName)
                    .putExtra("firmware", firmware)
                    .putExtra("panelW", panelWidth)
                    .putExtra("panelH", panelHeight)
            )
        }

        override fun getSerialNumber() = this@USBConnectionService.serialNumber

        override fun getServiceVersion() = this@USBConnectionService.serviceVersion

        override fun isAlarmPowerOn() = alarmPowerOn

        override fun installAPK(directory: String, fileName: String, packageName: String) {
            val apk = File(directory, fileName)
            if (apk.isFile) installed += apk.path
        }

        override fun setTimeZone(timeZone: String) {
            this@USBConnectionService.timeZone = timeZone
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    /** Answers arrive later on the main looper, as a remote service's would, not inside the call. */
    private fun answer(intent: Intent) {
        val target = callback ?: return
        mainHandler.post { target.onServiceCallback(intent) }
    }
}
