/*
 * Stores the reported screen size, reads the serial number and service version through the EPD
 * service connector, picks a firmware string, then publishes them together as panelInfo and flags
 * the resolution as known.
 */
package info.velnonor.eink.client.ui.main

import info.velnonor.eink.client.event.BroadcastEvent
import info.velnonor.eink.client.utils.PanelInfo
import info.velnonor.eink.client.utils.empty

internal suspend fun MainFragment.handleDeviceInfo(broadcastEvent: BroadcastEvent) {
    // The cast throws if the event is any other BroadcastEvent subtype.
    preferences.setScreenWidth((broadcastEvent as BroadcastEvent.OnDeviceInfo).width)
    preferences.setScreenHeight(broadcastEvent.height)

    var serialNumber: String? = null
    epdServiceConnector.executeServiceCall { serialNumber = it.serialNumber }
    var serviceVersion: String? = null
    epdServiceConnector.executeServiceCall { serviceVersion = it.serviceVersion }
    // Firmware falls back to an OS property only on Sharp devices, otherwise it is empty.
    val firmwareVersion =
        if (broadcastEvent.firmwareVersion.isNotEmpty())
            broadcastEvent.firmwareVersion
        else if (isSharpDevice())
            getOsProperty("persist.vendor.epd_info") ?: String.empty
        else
            String.empty

    panelInfo = PanelInfo(
        panelName = broadcastEvent.name,
        firmware = firmwareVersion,
        serialNumber = serialNumber,
        serviceVersion = serviceVersion
    )
    isResolutionKnown = true
}
