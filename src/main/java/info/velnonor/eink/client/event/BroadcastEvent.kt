/*
 * Events passed through EventPublisher: payload-free OnWakeUp and OnGetLog plus data events for
 * device info, app config and image-send results; each subclass's direct superclass is
 * BroadcastEvent, so one BroadcastEvent subscription receives them all.
 */
package info.velnonor.eink.client.event

import info.velnonor.eink.client.ui.install.config.AppConfig

sealed class BroadcastEvent {

    data object OnWakeUp : BroadcastEvent()
    data object OnGetLog : BroadcastEvent()

    data class OnDeviceInfo(
        val name: String,
        val firmwareVersion : String,
        val width : Int,
        val height : Int
    ) : BroadcastEvent()
    data class OnAppConfig(val appConfig: AppConfig) : BroadcastEvent()

    data class SendImageFinishedEvent(
        val imagePath: String,
        val result: Int
    ) : BroadcastEvent()
}
