/*
 * Hosts the client's main screen, keeps the display awake while it is in the foreground, and
 * passes outside broadcasts and one hardware key into the rest of the app. On create it starts the
 * REST client from the stored server URL in the background. Between onStart and onStop, one
 * injected receiver is registered for device, image, log, battery and configuration actions.
 * Between onResume and onPause, a wake lock is held. Key presses become events on the shared
 * publisher rather than being handled here.
 */
package info.velnonor.eink.client

import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.PowerManager
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import info.velnonor.eink.client.event.EventPublisher
import info.velnonor.eink.client.rest.RetrofitProvider
import info.velnonor.eink.client.ui.main.MainFragment
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class MainActivity : AppCompatActivity() {
    /**
     * The same receiver instance backs both registrations in onStart, so the single
     * unregisterReceiver call in onStop removes both filters.
     */
    private val epdServiceBroadcastReceiver: EpdServiceBroadcastReceiver by inject()
    private val retrofitProvider: RetrofitProvider by inject()

    private val preferences: IPreferences by inject()

    private val eventPublisher: EventPublisher by inject()

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)


        lifecycleScope.launch{
            // Any exception from initialize, such as one caused by a bad stored URL, is caught and
            // its result discarded, so the activity still starts.
            runCatching {
                retrofitProvider.initialize(preferences.getServerUrl())
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val broadcastFilter = IntentFilter()
        broadcastFilter.addAction(IntentHandler.GET_DEVICE_INFO_ACTION)
        broadcastFilter.addAction(IntentHandler.POWER_OFF_ACTION)
        broadcastFilter.addAction(IntentHandler.WAKE_UP_ACTION)
        broadcastFilter.addAction(IntentHandler.SEND_IMAGE_ACTION)
        broadcastFilter.addAction(IntentHandler.GET_LOG)

        broadcastFilter.addAction(Intent.ACTION_BATTERY_CHANGED)
        // Both registrations take broadcasts from other apps (the panel's EPD service, a configuring
        // app), so they are marked exported, as Android 14 requires of an app targeting it.
        registerReceiver(epdServiceBroadcastReceiver, broadcastFilter, null, null, RECEIVER_EXPORTED)
        // A new server address is taken only from a sender that holds the configuration permission
        registerReceiver(
            epdServiceBroadcastReceiver,
            IntentFilter(IntentHandler.APP_CONFIGURATION),
            CONFIGURATION_PERMISSION,
            null,
            RECEIVER_EXPORTED
        )
    }

    @SuppressLint("InvalidWakeLockTag")
    override fun onResume() {
        super.onResume()
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // Keeps the screen fully on and wakes the device when acquired
        val newWakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            packageName + " screen lock"
        )
        if (newWakeLock != null) {
            // acquire() is called without a timeout, so the lock stays held until onPause releases
            // it.
            newWakeLock.acquire()
        }
        // A fresh lock is made on every resume and cleared on pause, so at most one is held at a
        // time.
        wakeLock = newWakeLock
    }

    override fun onPause() {
        // The isHeld check avoids releasing a lock that is not held, which would throw.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        super.onPause()
    }

    override fun onStop() {
        // This pairs with the registration in onStart, because unregistering a receiver that is
        // not registered throws.
        unregisterReceiver(epdServiceBroadcastReceiver)
        super.onStop()
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            // 290 is the device's universal hardware key
            if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == 290) {
                eventPublisher.fireEvent(MainFragment.UniversalKeyPressedEvent)
            }
        }
        // The key event still goes to super, so default handling runs after the event is
        // published.
        return super.dispatchKeyEvent(event)
    }

    companion object {
        const val CONFIGURATION_PERMISSION = "info.velnonor.eink.client.permission.CONFIGURATION"
    }
}
