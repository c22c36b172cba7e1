/*
 * Binds to an external display service over AIDL and routes work to it through a readiness check.
 * bind() starts the connection. When the binder arrives, the connection object stores the
 * interface, registers a callback that hands service intents to the intent handler, and publishes
 * a connected event. executeServiceCall polls the stored interface's status before running the
 * caller's action, and powerOff waits and then goes through it. The nullable interface field is
 * the shared state: it is set on connect, cleared on disconnect, and read by every call.
 */
package info.velnonor.eink.client.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.example.epdservice.IEPDAidlCallback
import com.example.epdservice.IEPDAidlInterface
import info.velnonor.eink.client.IntentHandler
import info.velnonor.eink.client.event.EventPublisher
import info.velnonor.eink.client.event.ServiceEvent
import kotlinx.coroutines.delay
import timber.log.Timber

class EpdServiceConnector(
    private val context: Context,
    private val intentHandler: IntentHandler,
    private val eventPublisher: EventPublisher,
) {

    companion object {
        /**
         * Upper bound on one-second polls, so a call waits about 30 seconds at most for readiness.
         */
        private const val SERVICE_WAIT_RETRIES = 30
    }

    private var iEPDAidlInterface: IEPDAidlInterface? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            Timber.d("Eink Service connected!")
            iEPDAidlInterface = IEPDAidlInterface.Stub.asInterface(service)
            // Registration and the connected event share one guard, so if registering throws, no
            // ServiceConnected event is published.
            runCatching {
                iEPDAidlInterface?.registerCallback(ePDCallback)
                eventPublisher.fireEvent(ServiceEvent.ServiceConnected)
            }.onFailure { throwable ->
                Timber.e(throwable, "Error registering callback")
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            Timber.d("Eink Service disconnected!")
            eventPublisher.fireEvent(ServiceEvent.ServiceDisconnected)
            iEPDAidlInterface = null
        }
    }

    private val ePDCallback = object : IEPDAidlCallback.Stub() {
        override fun onServiceCallback(intent: Intent) {
            Timber.d("Eink Service callback: $intent")
            intentHandler.handleIntent(intent)
        }
    }

    fun bind() {
        val intent = Intent().apply {
            component = ComponentName("com.example.epdservice", "com.example.epdservice.USBConnectionService")
        }
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    fun unbind() {
        context.unbindService(serviceConnection)
        iEPDAidlInterface?.unregisterCallback()
    }

    suspend fun powerOff(seconds: Int, wakeupInMilliSeconds: Long = 30_000) {
        delay(wakeupInMilliSeconds)
        executeServiceCall { it.powerOff(seconds) }
    }

    suspend fun executeServiceCall(serviceCall: suspend (IEPDAidlInterface) -> Unit) {
        runCatching {
            // Wait, one second per retry, for the service to report a ready status
            var retries = 0
            // Example: a service that becomes ready after 3 polls runs the call after about 3
            // seconds, while one that is never ready gives up after 30 delays.
            while (!isServiceReady() && retries < SERVICE_WAIT_RETRIES) {
                delay(1000)
                retries++
            }
            if (!isServiceReady()) {
                Timber.w("Service is not ready")
                // runCatching is inline, so this return exits executeServiceCall itself, and an
                // unready service only gets a warning.
                return
            }
            serviceCall(iEPDAidlInterface ?: return)
        }.onFailure { throwable ->
            Timber.e(throwable, "Failed to call service")
        }
    }

    private fun isServiceReady(): Boolean {
        val iface = iEPDAidlInterface
        // Any non-negative status counts as ready, and a null interface means unbound or
        // disconnected.
        return iface != null && iface.serviceStatus >= 0
    }
}
