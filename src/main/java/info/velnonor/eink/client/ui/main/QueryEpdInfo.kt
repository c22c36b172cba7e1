/*
 * Requests EPD info through the connector's service-call wrapper and ignores the returned value.
 */
package info.velnonor.eink.client.ui.main

internal suspend fun MainFragment.queryEpdInfo() {
    epdServiceConnector.executeServiceCall {
        it.getEPDInfo()
    }
}
