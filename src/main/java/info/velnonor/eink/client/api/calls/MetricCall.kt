/*
 * Uploads a batch of metrics for one device. Both deviceId() and requestBody() must be set before
 * executeSignageApiCall runs. Otherwise it returns DeviceIdMissing or InvalidParameter without
 * sending anything.
 */
package info.velnonor.eink.client.api.calls

import info.velnonor.eink.client.api.VelnonorApi
import info.velnonor.eink.client.api.dto.metric.MetricUploadBatchDto
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.onFailure
import info.velnonor.eink.client.functional.onSuccess
import info.velnonor.eink.client.rest.createRequest
import okhttp3.ResponseBody
import retrofit2.Call
import timber.log.Timber

class MetricCall(private val velnonorApi: VelnonorApi, ) : SignageApiCall<Unit> {

    private var deviceId: String? = null
    private var requestBody: MetricUploadBatchDto? = null

    override suspend fun executeSignageApiCall(): Either<Failure, Unit> {
        // Local copies let the compiler smart-cast the mutable properties to non-null after the
        // checks below.
        val deviceId = deviceId
        val requestBody = requestBody

        // The device id is checked first, so when both values are missing the result is
        // DeviceIdMissing.
        if (deviceId == null) {
            return Either.Left(Failure.DeviceIdMissing)
        }
        if (requestBody == null) {
            return Either.Left(Failure.InvalidParameter)
        }

        val response: Call<ResponseBody> = velnonorApi.metrics(deviceId, requestBody)
        // The upload result is only logged; the call always reports success
        response.createRequest()
            .onSuccess { if (Timber.treeCount > 0) Timber.d(null as Throwable?, "Metric upload successful") }
            .onFailure { if (Timber.treeCount > 0) Timber.w(null as Throwable?, "Metric upload failed") }
        return Either.Right(Unit)
    }

    /**
     * Both setters return this call, so they can be chained in any order before execution.
     */
    fun deviceId(deviceId: String) = apply { this.deviceId = deviceId }

    fun requestBody(requestBody: MetricUploadBatchDto) = apply { this.requestBody = requestBody }
}
