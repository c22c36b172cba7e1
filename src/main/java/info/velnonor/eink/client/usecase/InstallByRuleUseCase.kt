/*
 * Registers the device by using a stored install rule key on the IO dispatcher. The device name is
 * sent as brand plus model. The returned device id is saved, and the stored rule is then cleared.
 */
package info.velnonor.eink.client.usecase

import android.os.Build

import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.api.calls.CallFactory
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.carryOn
import info.velnonor.eink.client.utils.empty

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

class InstallByRuleUseCase(
    private val callFactory: CallFactory,
    val preferences: IPreferences,
) {

    /**
     * The result of executeSignageApiCall is returned unchanged unless carryOn passes a response
     * to the block, which then produces Right(Unit).
     */
    suspend fun execute(installRuleKey: String): Either<Failure, Unit> = withContext(Dispatchers.IO) {
        callFactory.getInstallByRuleCall()
            .setInstallKey(installRuleKey)
            .setDeviceName("${Build.BRAND} ${Build.MODEL}")
            .executeSignageApiCall()
            .carryOn { rsp ->
                preferences.setDeviceId(rsp.deviceId)
                // Overwrites the stored install rule with String.empty after the device id has
                // been saved.
                preferences.setInstallRule(String.empty)
                Timber.d("DeviceId: ${rsp.deviceId}")
                Either.Right(Unit)
            }
    }
}
