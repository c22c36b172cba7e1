/*
 * Each read yields this fragment's onBroadcastEvent, the same target as stopBroadcastEventHandler.
 */
package info.velnonor.eink.client.ui.main

import info.velnonor.eink.client.event.BroadcastEvent

internal val MainFragment.startBroadcastEventHandler: (BroadcastEvent) -> Unit
    get() = this::onBroadcastEvent
