/*
 * Shows the activation code in the device-name view on the main thread, runs the show-install-code
 * use case, then sets isInstalled.
 */
package info.velnonor.eink.client.ui.main

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainFragment.runInstall() {
    // Show Auth Code
    withContext(Dispatchers.Main.immediate) {
        mainViewMvc.setDeviceName(preferences.getActivationCode())
    }
    useCaseFactory.getShowInstallCodeUseCase().execute(true)
    isInstalled = true
}
