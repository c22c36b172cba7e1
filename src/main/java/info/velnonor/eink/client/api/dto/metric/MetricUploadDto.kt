/*
 * One metric entry: a type, start and end Long values, and a data string.
 */
package info.velnonor.eink.client.api.dto.metric

data class MetricUploadDto(val type: String, val start: Long, val end: Long, val data: String)
