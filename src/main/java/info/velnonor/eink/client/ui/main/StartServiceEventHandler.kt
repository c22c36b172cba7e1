/*
 * Each read yields this fragment's onServiceEvent, the same target as stopServiceEventHandler.
 */
package info.velnonor.eink.client.ui.main

import info.velnonor.eink.client.event.ServiceEvent

internal val MainFragment.startServiceEventHandler: (ServiceEvent) -> Unit
    get() = this::onServiceEvent
