/*
 * Samples every metric type that has a sampler function, turns each sample into an upload DTO and
 * sends them all as one batch for the stored device ID. The device ID check comes first, so
 * nothing is sampled when it is missing. The result of the upload call is returned to the caller
 * after a debug or warning log line.
 */
package info.velnonor.eink.client.usecase

import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.api.calls.CallFactory
import info.velnonor.eink.client.api.dto.metric.MetricUploadBatchDto
import info.velnonor.eink.client.api.dto.metric.MetricUploadDto
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.onFailure
import info.velnonor.eink.client.functional.onSuccess
import info.velnonor.eink.client.metric.MetricSample
import info.velnonor.eink.client.metric.MetricSamplerFunctionProvider
import info.velnonor.eink.client.metric.MetricType

import timber.log.Timber

class GatherMetricsUseCase(
    private val preferences: IPreferences,
    private val callFactory: CallFactory,
    private val metricSamplerFunctionProvider: MetricSamplerFunctionProvider,
) {
    suspend fun execute(): Either<Failure, Unit> {
        // An empty device ID stops the use case with DeviceIdMissing before any sampler runs or
        // any call is built.
        val deviceId = preferences.getDeviceId()
        if (deviceId.isEmpty()) {
            return Either.Left(Failure.DeviceIdMissing)
        }

        val metricSamples = mutableListOf<MetricSample>()
        // Types without a sampler function are skipped, so the batch can be empty and is still
        // uploaded.
        MetricType.entries.forEach { metricType ->
            metricSamplerFunctionProvider.getSamplerFunctionForType(metricType)?.let { metricSamplerFunction ->
                val value = metricSamplerFunction.invoke()
                // Each sample reads the clock on its own, so samples in one batch can carry
                // slightly different timestamps.
                metricSamples.add(
                    MetricSample(metricType.toString(), System.currentTimeMillis(), value)
                )
            }
        }

        // The sample timestamp fills both time fields of the DTO. The value is wrapped in a
        // one-element array and printed, so a value that prints as 42 becomes "[42]".
        val metricDtos = metricSamples.map { metricSample ->
            MetricUploadDto(
                metricSample.type,
                metricSample.timestamp,
                metricSample.timestamp,
                arrayOf(metricSample.value).contentToString()
            )
        }

        val batch = MetricUploadBatchDto(metricDtos)

        // The call is set up in order: the device ID is set before the batch body, and then the
        // call runs.
        val metricCall = callFactory
            .getMetricCall()
            .deviceId(deviceId)
            .requestBody(batch)

        return metricCall.executeSignageApiCall()
            .onSuccess {
                // Both log guards check treeCount, so nothing is logged when no Timber tree is
                // planted.
                if (Timber.treeCount > 0) {
                    Timber.d("Metric upload completed")
                }
            }
            .onFailure {
                if (Timber.treeCount > 0) {
                    Timber.w("Metric upload failed")
                }
            }
    }
}
