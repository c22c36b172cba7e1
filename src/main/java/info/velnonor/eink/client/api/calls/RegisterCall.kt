/*
 * Registers the device with the backend and reduces the outcome to either the response body or one
 * of four RegisterCallFailure kinds. Callers set options through the chainable moveToServer and
 * deviceInfo setters, then run executeSignageApiCall. That method builds the request from
 * preferences and the serialized device info on the IO dispatcher. Network errors map to Failed,
 * protocol errors go through handleResponseCode, and thrown errors, empty bodies and other
 * failures become FailedWaitNeeded.
 */
package info.velnonor.eink.client.api.calls

import com.google.gson.Gson
import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.api.VelnonorApi
import info.velnonor.eink.client.api.dto.deviceinfo.DeviceInfo
import info.velnonor.eink.client.api.dto.register.FeatureType
import info.velnonor.eink.client.api.dto.register.RegisterRequestBody
import info.velnonor.eink.client.api.dto.register.RegisterResponseBody
import info.velnonor.eink.client.api.dto.register.SupportedFeatures
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.rest.createRequest
import info.velnonor.eink.client.rest.failure.ApiFailure
import java.net.HttpURLConnection
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class RegisterCall(
    private val gson: Gson,
    private val preferences: IPreferences,
    private val velnonorApi: VelnonorApi
) : SignageApiCall<RegisterResponseBody> {

    /**
     * Read only by handleResponseCode. It turns 409 and 429 responses into Failed instead of a
     * wait-type failure.
     */
    private var isMoveToServer: Boolean = false

    fun moveToServer(isMoveToServer: Boolean): RegisterCall {
        this.isMoveToServer = isMoveToServer
        return this
    }

    /**
     * Stays null unless deviceInfo() is called before execution.
     */
    private var deviceInfo: DeviceInfo? = null

    fun deviceInfo(deviceInfo: DeviceInfo): RegisterCall {
        this.deviceInfo = deviceInfo
        return this
    }

    companion object {
        /**
         * Matched as a substring of a 404 error message, so extra text around it still counts.
         */
        const val DEVICE_NOT_FOUND_MESSAGE = "Device not found."
    }

    sealed class RegisterCallFailure : Failure.FeatureFailure() {
        data object FailedWaitNeeded : RegisterCallFailure()
        data object Failed : RegisterCallFailure()
        data object InstallNeeded : RegisterCallFailure()
        data object RateLimiterWaitNeeded : RegisterCallFailure()
    }

    override suspend fun executeSignageApiCall(): Either<RegisterCallFailure, RegisterResponseBody> =
        withContext(Dispatchers.IO) {
            Timber.i("Registering device…")
            // If Gson throws while serializing, the request carries "{}" instead of aborting
            // registration.
            val deviceInfoDto = runCatching { gson.toJson(deviceInfo) }.getOrDefault("{}")
            // An empty stored time zone is treated like a missing one: "" becomes null through
            // ifEmpty, so the JVM default zone id is sent.
            val registerRequestBody = RegisterRequestBody(
                deviceId = preferences.getDeviceId(),
                deviceInfo = deviceInfoDto,
                includeAssignedDatasourceResources = true,
                supportedFeatures = SupportedFeatures.create(
                    listOf(
                        FeatureType.ADVANCED_CONFIG,
                        FeatureType.UPDATE_RULE
                    )
                ),
                currentTime = Date().time,
                timeZone = preferences.getTimeZone()?.ifEmpty { null } ?: TimeZone.getDefault().id
            )

            Timber.d("Register request: $registerRequestBody")

            // Catches anything thrown by the API call, createRequest or either fold branch, and
            // reports it as FailedWaitNeeded.
            try {
                velnonorApi.register(registerRequestBody).createRequest().fold(
                    {
                        Timber.i("AAA? $it")
                        Either.Left(
                            when (it) {
                                is ApiFailure.NetworkError -> RegisterCallFailure.Failed
                                is ApiFailure.ProtocolError -> handleResponseCode(it)
                                else -> RegisterCallFailure.FailedWaitNeeded
                            }
                        )
                    },
                    {
                        val body = it.body
                        // A successful HTTP exchange without a parsed body is still reported as a
                        // failure.
                        if (body != null) {
                            Timber.i("Device successfully registered. $body")
                            Either.Right(body)
                        } else {
                            Either.Left(RegisterCallFailure.FailedWaitNeeded)
                        }
                    }
                )
            } catch (th: Throwable) {
                Timber.e(th, "Error while calling register!")
                Either.Left(RegisterCallFailure.FailedWaitNeeded)
            }
        }

    /**
     * Classifies protocol errors by HTTP code. For example, a 409 gives RateLimiterWaitNeeded
     * normally but Failed when moving servers, and any unlisted code gives FailedWaitNeeded.
     */
    private fun handleResponseCode(protocolError: ApiFailure.ProtocolError): RegisterCallFailure {
        return when (protocolError.code) {
            HttpURLConnection.HTTP_NOT_FOUND -> {
                Timber.d("MESSA: ${protocolError.message}")
                // Only this message on a 404 yields InstallNeeded; any other 404 is treated as a
                // wait-and-retry case.
                if (protocolError.message.contains(DEVICE_NOT_FOUND_MESSAGE)) {
                    Timber.w("Device not found in database, reinstalling…")
                    RegisterCallFailure.InstallNeeded
                } else {
                    RegisterCallFailure.FailedWaitNeeded
                }
            }

            HttpURLConnection.HTTP_CONFLICT -> {
                if (isMoveToServer) {
                    Timber.w("Unable to move device!")
                    RegisterCallFailure.Failed
                } else {
                    RegisterCallFailure.RateLimiterWaitNeeded
                }
            }

            // HttpURLConnection defines no constant for 429, hence the literal.
            429 -> {
                if (isMoveToServer) {
                    Timber.w("Unable to move device!")
                    RegisterCallFailure.Failed
                } else {
                    Timber.w("Too many requests obtained, waiting one minute…")
                    RegisterCallFailure.FailedWaitNeeded
                }
            }

            else -> RegisterCallFailure.FailedWaitNeeded
        }
    }


}
