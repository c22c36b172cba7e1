/*
 * Registers this device with the server by install rule. The caller sets a device name and install
 * key through chainable setters, then executeSignageApiCall sends them with deviceType EINK on the
 * IO dispatcher. A missing name or key yields Failure.InvalidParameter, while an absent response
 * body or any thrown exception yields InstallCall.InstallCallFailure.FailedWaitNeeded.
 */
package info.velnonor.eink.client.api.calls

import info.velnonor.eink.client.api.VelnonorApi
import info.velnonor.eink.client.api.dto.install.InstallByRuleRequestBody
import info.velnonor.eink.client.api.dto.install.InstallByRuleResponseBody
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.carryOn
import info.velnonor.eink.client.rest.createRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class InstallByRuleCall(
    private val velnonorApi: VelnonorApi
) : SignageApiCall<InstallByRuleResponseBody> {
    /**
     * Both stay null until set and are never cleared here, so a reused instance sends its last
     * values again.
     */
    private var installKey: String? = null
    private var deviceName: String? = null

    fun setInstallKey(installKey: String) = apply { this.installKey = installKey }
    fun setDeviceName(deviceName: String) = apply { this.deviceName = deviceName }

    override suspend fun executeSignageApiCall(): Either<Failure, InstallByRuleResponseBody> = withContext(Dispatchers.IO) {
        Timber.takeIf { it.treeCount > 0 }?.i("Installing device by rule…")
        deviceName?.let { deviceName ->
            installKey?.let { installKey ->
                val body = InstallByRuleRequestBody(
                    deviceType = "EINK",
                    deviceName = deviceName,
                    installKey = installKey
                )
                // Only the request is wrapped, so a thrown exception is logged and then turned
                // into FailedWaitNeeded by getOrDefault instead of propagating.
                runCatching {
                    velnonorApi.installDeviceByRule(body).createRequest() carryOn { response ->
                        response.body?.let { Either.Right(it) } ?: Either.Left(InstallCall.InstallCallFailure.FailedWaitNeeded)
                    }
                }.onFailure {
                    Timber.takeIf { it.treeCount > 0 }?.e(it, "Error while installing device by rule!")
                }.getOrDefault(Either.Left(InstallCall.InstallCallFailure.FailedWaitNeeded))
            } ?: Either.Left(Failure.InvalidParameter)
        } ?: Either.Left(Failure.InvalidParameter)
    }
}
