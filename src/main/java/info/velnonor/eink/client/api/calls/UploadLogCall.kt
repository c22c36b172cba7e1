/*
 * Uploads a device's log archive as a multipart request. Callers set the device id and zip through
 * the chaining setters, then run executeSignageApiCall. A missing value gives
 * Left(InvalidParameter); otherwise the request's outcome is only logged and Right(Unit) is
 * returned.
 */
package info.velnonor.eink.client.api.calls

import info.velnonor.eink.client.api.VelnonorApi
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.onFailure
import info.velnonor.eink.client.functional.onSuccess
import info.velnonor.eink.client.rest.createRequest
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import timber.log.Timber

class UploadLogCall(private val velnonorApi: VelnonorApi) : SignageApiCall<Unit> {

    private var deviceId: String? = null
    private var logZip: File? = null

    fun setDeviceId(deviceId: String): UploadLogCall = this.apply { this.deviceId = deviceId }

    fun setLogZip(logZip: File): UploadLogCall = this.apply { this.logZip = logZip }

    override suspend fun executeSignageApiCall(): Either<Failure, Unit> {
        Timber.i("Uploading device logs...")

        // Copied to a local so the type check can smart-cast the mutable property.
        val log = logZip
        if (log !is File) {
            return Either.Left(Failure.InvalidParameter)
        }

        val deviceId = deviceId
        if (deviceId !is String) {
            return Either.Left(Failure.InvalidParameter)
        }

        // The media type is parsed from the file extension; if parsing yields null, the body has
        // no content type.
        val file = log.asRequestBody(log.extension.toMediaTypeOrNull())
        // Sent in form field log, with the device id as the part's filename.
        val body = MultipartBody.Part.createFormData("log", deviceId, file)
        velnonorApi.log(deviceId, body)
                .createRequest()
                .onSuccess { Timber.d("Device log upload successful") }
                .onFailure { Timber.w("Device log upload failed") }

        return Either.Right(Unit)
    }
}
