/*
 * Request body that sends a list of metric entries together as one batch.
 */
package info.velnonor.eink.client.api.dto.metric

import info.velnonor.eink.client.api.RequestBody

data class MetricUploadBatchDto(val metricsToInsert: List<MetricUploadDto>) : RequestBody
