/*
 * Each read yields this fragment's onBroadcastEvent, the same target as
 * startBroadcastEventHandler.
 */
package info.velnonor.eink.client.ui.main

import info.velnonor.eink.client.event.BroadcastEvent

internal val MainFragment.stopBroadcastEventHandler: (BroadcastEvent) -> Unit
    get() = this::onBroadcastEvent
