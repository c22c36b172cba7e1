/*
 * Registers the device from a DeviceInfo on the IO dispatcher. From the response, the device id
 * and activation code are saved to preferences, and the activation code is also written to a file.
 * The context is used only to find that file.
 */
package info.velnonor.eink.client.usecase

import android.content.Context

import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.api.calls.CallFactory
import info.velnonor.eink.client.api.dto.deviceinfo.DeviceInfo
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.carryOn
import info.velnonor.eink.client.utils.getActivationCodeFile
import info.velnonor.eink.client.utils.writeToFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

class InstallUseCase(
    val context: Context,
    private val callFactory: CallFactory,
    val preferences: IPreferences,
) {

    suspend fun execute(deviceInfo: DeviceInfo): Either<Failure, Unit> = withContext(Dispatchers.IO) {
        callFactory.getInstallCall().deviceInfo(deviceInfo).executeSignageApiCall()
            .carryOn { rsp ->
                preferences.setDeviceId(rsp.deviceId)
                preferences.setActivationCode(rsp.activationCode)
                // The activation code is kept in two places, preferences and the file from
                // getActivationCodeFile, and both are written in this step.
                rsp.activationCode.writeToFile(getActivationCodeFile(context))
                // Logs the device id and activation code once both have been stored.
                Timber.d("DeviceId: ${rsp.deviceId} ActivationCode ${rsp.activationCode}")
                Either.Right(Unit)
            }
    }
}
