/*
 * Runs registration for MainFragment: it drops the web socket connection, resets some stored
 * state, then registers the device and hands the outcome to the fragment.
 */
package info.velnonor.eink.client.ui.main

import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.carryOn
import info.velnonor.eink.client.functional.onFailure
import info.velnonor.eink.client.utils.empty

import kotlinx.coroutines.CoroutineScope

internal class RegisterRoutine(private val fragment: MainFragment) {
    suspend operator fun invoke(scope: CoroutineScope): Either<Failure, Unit> {
        fragment.webSocketConnection.destroy()
        val deviceInfo = fragment.gatherDeviceInfo()
        if (!fragment.isSharpDevice()) {
            // On devices that are not Sharp, the last loaded picture is reset when the service
            // reports alarm power off.
            fragment.epdServiceConnector.executeServiceCall { epdServiceProxy ->
                if (!epdServiceProxy.isAlarmPowerOn) {
                    fragment.preferences.setLastLoadedPicture(String.empty)
                }
            }
        }
        val activationCode = fragment.preferences.getActivationCode()
        // The install code is shown only when an activation code is stored.
        if (activationCode.isNotEmpty()) {
            fragment.useCaseFactory.getShowInstallCodeUseCase().execute()
        }
        // The result goes through the three handlers in order via carryOn, and onFailure passes a
        // Failure to handleRegisterFailure.
        return fragment.useCaseFactory.getRegisterUseCase().execute(deviceInfo)
            .carryOn { fragment.handleRegisterResult(it) }
            .carryOn { fragment.handleRotateRules(it) }
            .carryOn { fragment.handleCacheList(it) }
            .onFailure { fragment.handleRegisterFailure(it) }
    }
}
