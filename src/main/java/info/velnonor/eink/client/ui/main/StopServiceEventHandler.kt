/*
 * Each read yields this fragment's onServiceEvent, the same target as startServiceEventHandler.
 */
package info.velnonor.eink.client.ui.main

import info.velnonor.eink.client.event.ServiceEvent

internal val MainFragment.stopServiceEventHandler: (ServiceEvent) -> Unit
    get() = this::onServiceEvent
