/*
 * Turns broadcast intents, forwarded by EpdServiceBroadcastReceiver, into BroadcastEvent objects
 * by matching the intent action. Extras are read from the intent, and missing values are replaced
 * with defaults before the event goes to the publisher. Power-off and unknown actions produce no
 * event. Every other matched action fires exactly one event, except configuration, which fires
 * only when a server URL is present.
 */
package info.velnonor.eink.client

import android.content.Intent
import info.velnonor.eink.client.event.BroadcastEvent
import info.velnonor.eink.client.event.EventPublisher
import info.velnonor.eink.client.ui.install.config.AppConfig
import info.velnonor.eink.client.utils.empty

/**
 * Class handling received intents from E-Ink's custom Android
 *
 * @param broadcastEventPublisher [EventPublisher] to fire BroadcastEvent
 */
class IntentHandler constructor(
    private val broadcastEventPublisher: EventPublisher,
) {

    /**
     * The first four actions are responses from the epdservice. The last two belong to this app's
     * own namespace.
     */
    companion object {
        const val SEND_IMAGE_ACTION = "android.epdservice.action.RSP_SENDIMAGE"
        const val POWER_OFF_ACTION = "android.epdservice.action.RSP_POWEROFF"
        const val WAKE_UP_ACTION = "android.epdservice.action.RSP_WAKEUP"
        const val GET_DEVICE_INFO_ACTION = "android.epdservice.action.RSP_GETDEVICEINFO"
        const val GET_LOG = "info.velnonor.eink.client.intent.getLog"
        const val APP_CONFIGURATION = "info.velnonor.eink.client.intent.configuration"
    }

    /**
     * Handles received intent.
     *
     * @param intent received intent.
     */
    fun handleIntent(intent: Intent?) {

        // A null intent or a null action reaches the else branch and is ignored.
        when (intent?.action) {
            SEND_IMAGE_ACTION -> {
                val path: String? = intent.getStringExtra("path")
                // A missing result extra becomes -999, and a missing path becomes an empty string.
                val result: Int = intent.getIntExtra("result", -999)
                broadcastEventPublisher.fireEvent(
                    BroadcastEvent.SendImageFinishedEvent(
                        path ?: String.empty,
                        result
                    )
                )
            }
            POWER_OFF_ACTION -> {
                // No event for power off
            }
            WAKE_UP_ACTION -> {
                broadcastEventPublisher.fireEvent(
                    BroadcastEvent.OnWakeUp
                )
            }
            GET_DEVICE_INFO_ACTION -> {
                val deviceName = intent.getStringExtra("panelName")
                val firmware = intent.getStringExtra("firmware")
                // Missing panel dimensions arrive as -1, so subscribers should check them before
                // using width or height.
                val width = intent.getIntExtra("panelW", -1)
                val height = intent.getIntExtra("panelH", -1)
                broadcastEventPublisher.fireEvent(
                    BroadcastEvent.OnDeviceInfo(
                        name = deviceName ?: String.empty,
                        firmwareVersion = firmware ?: String.empty,
                        width = width,
                        height = height
                    )
                )
            }
            GET_LOG -> {
                broadcastEventPublisher.fireEvent(
                    BroadcastEvent.OnGetLog
                )
            }
            APP_CONFIGURATION -> {
                val serverUrl = intent.getStringExtra("serverUrl")
                val installRuleKey = intent.getStringExtra("installRuleKey")
                // The configuration is published only for a non-empty serverUrl. installRuleKey
                // may still be null and is passed through unchanged.
                if (!serverUrl.isNullOrEmpty()) {
                    broadcastEventPublisher.fireEvent(
                        BroadcastEvent.OnAppConfig(
                            AppConfig(
                                installRuleKey = installRuleKey,
                                serverUrl = serverUrl,
                            )
                        )
                    )
                }
            }
            else -> {
                // Nothing to do
            }
        }
    }
}
