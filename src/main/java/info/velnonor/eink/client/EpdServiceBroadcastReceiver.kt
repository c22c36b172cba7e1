package info.velnonor.eink.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Simple [BroadcastReceiver] subclass passing received Intents
 * to [IntentHandler]
 */
class EpdServiceBroadcastReceiver(
    private val intentHandler: IntentHandler,
) : BroadcastReceiver() {

    /**
     * Handles received intent.
     *
     * @param context Application's context.
     * @param intent received intent.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        intentHandler.handleIntent(intent)
    }
}
