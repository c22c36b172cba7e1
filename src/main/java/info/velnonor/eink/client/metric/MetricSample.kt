/*
 * Holds one recorded reading: a metric type name, its timestamp and its value.
 */
package info.velnonor.eink.client.metric

data class MetricSample(
    val type: String,
    val timestamp: Long,
    val value: Long
) {
}
