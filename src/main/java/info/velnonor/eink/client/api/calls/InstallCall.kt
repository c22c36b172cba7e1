/*
 * Registers the device with the backend on the IO dispatcher. A caller first sets the device info
 * through the chainable setter. executeSignageApiCall then serializes that info into an install
 * request tagged "EINK", sends it and folds the outcome into an Either. API failures are logged by
 * kind and passed through unchanged, while an empty body or any thrown exception becomes
 * FailedWaitNeeded. Logging happens only when a Timber tree is planted.
 */
package info.velnonor.eink.client.api.calls

import com.google.gson.Gson
import info.velnonor.eink.client.api.VelnonorApi
import info.velnonor.eink.client.api.dto.deviceinfo.DeviceInfo
import info.velnonor.eink.client.api.dto.install.InstallRequestBody
import info.velnonor.eink.client.api.dto.install.InstallResponseBody
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.rest.createRequest
import info.velnonor.eink.client.rest.failure.ApiFailure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class InstallCall(private val velnonorApi: VelnonorApi, private val gson: Gson) : SignageApiCall<InstallResponseBody> {

    /**
     * Stays null until deviceInfo() is called; the install request is still built and sent if it
     * was never set.
     */
    private var deviceInfo: DeviceInfo? = null
    override suspend fun executeSignageApiCall(): Either<Failure, InstallResponseBody> = withContext(
        Dispatchers.IO) {
        if (Timber.treeCount > 0) Timber.i(null as Throwable?, "Installing device…")

        // Falls back to an empty JSON object when the device info cannot be serialized
        val deviceInfoJson =
            runCatching { gson.toJson(deviceInfo) }.getOrDefault("{}")
        val requestBody = InstallRequestBody("EINK", deviceInfoJson)

        try {
            // Building and folding the request sit inside the try, so an exception thrown by
            // either is logged and mapped to FailedWaitNeeded instead of leaving the coroutine.
            val request = velnonorApi.install(requestBody).createRequest()

            return@withContext request.foldAsync(::onInstallFailure, { response ->
                val installResponse = response.body

                // A successful response without a body is treated as a failure to retry later, not
                // as a success.
                if (installResponse == null) {
                    Either.Left(InstallCallFailure.FailedWaitNeeded)
                } else {
                    Either.Right(installResponse)
                }
            })

        } catch (throwable: Throwable) {
            if (Timber.treeCount > 0) Timber.e(throwable, "Error while installing device!")

            return@withContext Either.Left(InstallCallFailure.FailedWaitNeeded)
        }
    }

    /**
     * Only logs, with CustomResponse as a warning and every other kind as an error, then returns
     * the same ApiFailure as the Left value.
     */
    private fun onInstallFailure(failure: ApiFailure): Either<Failure, InstallResponseBody> {
        when (failure) {
            is ApiFailure.NetworkError -> if (Timber.treeCount > 0) {
                Timber.e(null as Throwable?, "Unable to call install due to network error!")
            }
            is ApiFailure.ProtocolError -> if (Timber.treeCount > 0) {
                Timber.e(null as Throwable?, "Install protocol error ${failure.code} ${failure.message}!")
            }
            is ApiFailure.ServerError -> if (Timber.treeCount > 0) {
                Timber.e(
                    null as Throwable?,
                    "Unable to call install! Response code: ${failure.code} message: ${failure.message}"
                )
            }
            ApiFailure.UnknownError -> if (Timber.treeCount > 0) {
                Timber.e(null as Throwable?, "Unable to call install! Reason unknown!")
            }
            is ApiFailure.CustomResponse -> if (Timber.treeCount > 0) {
                Timber.w(null as Throwable?, "Install response: ${failure.code} ${failure.message}")
            }
        }

        return Either.Left(failure)
    }

    /**
     * Returns this call so the setter can be chained before executeSignageApiCall.
     */
    fun deviceInfo(deviceInfo: DeviceInfo) = apply { this.deviceInfo = deviceInfo }

    sealed class InstallCallFailure : Failure.FeatureFailure() {
        data object FailedWaitNeeded : InstallCallFailure()
    }

}
