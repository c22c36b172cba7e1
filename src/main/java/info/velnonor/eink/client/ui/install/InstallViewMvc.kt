/*
 * Lists what the install screen view offers its controller. Listeners receive the entered server
 * URL, and the controller drives the busy, locked and error states.
 */
package info.velnonor.eink.client.ui.install

import info.velnonor.eink.client.mvc.ObservableViewMvc

interface InstallViewMvc : ObservableViewMvc<InstallViewMvc.Listener> {

    interface Listener {

        fun onInstallClicked(serverUrl: String?)

    }

    fun setServerUrl(serverUrl: String)
    fun onInstall()
    fun lockUi()
    fun unlockUi()
    fun showError(errorString: String)

}
