/*
 * Maps each metric type to a zero-argument function that samples it, or to null where no sampler
 * exists, and answers lookups by type. The constructor calls the factory once for each sampled
 * type, so the lambdas are built when the provider is created and the same instances are handed
 * out on every lookup. Callers check for null before sampling.
 */
package info.velnonor.eink.client.metric

class MetricSamplerFunctionProvider(metricSamplingFunctionFactory: MetricSamplingFunctionFactory) {

    /**
     * Every MetricType constant has an entry here: ten map to factory functions and the rest to
     * null. A constant added to the enum but not to this map also gets null from the lookup.
     */
    private val samplingFunctionMap = mapOf<MetricType, (() -> Long)?>(
        MetricType.CPU to null,
        MetricType.CPU_LOAD_1 to null,
        MetricType.CPU_LOAD_5 to null,
        MetricType.CPU_TEMP to null,
        MetricType.NUMBER_OF_THREADS to null,
        MetricType.NUMBER_OF_PROCESSES to null,
        MetricType.USED_SYS_MEM to metricSamplingFunctionFactory.getUsedMemoryBySystemSamplingFunction(),
        MetricType.USED_VM_MEM to null,
        MetricType.USED_APP_MEM to metricSamplingFunctionFactory.getUsedMemoryByAppSamplingFunction(),
        MetricType.USED_STORAGE to metricSamplingFunctionFactory.getUsedStorageSamplingFunction(),
        MetricType.NET_APP_RX to metricSamplingFunctionFactory.getNetAppRxSamplingFunction(),
        MetricType.NET_APP_TX to metricSamplingFunctionFactory.getNetAppTxSamplingFunction(),
        MetricType.NET_SYS_RX to metricSamplingFunctionFactory.getNetSysRxSamplingFunction(),
        MetricType.NET_SYS_TX to metricSamplingFunctionFactory.getNetSysTxSamplingFunction(),
        MetricType.REQ_COUNT to null,
        MetricType.FILE_COUNT to null,
        MetricType.U_FILE_COUNT to null,
        MetricType.LOG_ERROR to null,
        MetricType.LOG_WARN to null,
        MetricType.LOG_INFO to null,
        MetricType.SENSOR_EVENT_COUNT to null,
        MetricType.USER_INTERACTION_COUNT to null,
        MetricType.SERVER_AVG_REQ to null,
        MetricType.SERVER_PING to null,
        MetricType.GC_COUNT to null,
        MetricType.GC_RUN_AVG to null,
        MetricType.FPS to null,
        MetricType.CRASH_COUNT to null,
        MetricType.WEB_VIEW_CRASH_COUNT to null,
        MetricType.ANR_COUNT to null,
        MetricType.SYSTEM_ERROR_COUNT to null,
        MetricType.FRONTEND_PROCESS_CRASH_COUNT to null,
        MetricType.STARTUP_COUNT to null,
        MetricType.WIFI_SIGNAL_DBM to metricSamplingFunctionFactory.getWifiSignalDbmSamplingFunction(),
        MetricType.WIFI_SIGNAL_LEVEL to metricSamplingFunctionFactory.getWifiSignalLevelSamplingFunction(),
        MetricType.BATTERY to metricSamplingFunctionFactory.getBatterySamplingFunction(),
        MetricType.NET_INTERNET_CONNECTION to null,
    )

    /**
     * A null result means the type has no sampler, whether it has an explicit null entry or no key
     * at all; the two cases cannot be told apart.
     */
    fun getSamplerFunctionForType(type: MetricType): (() -> Long)? {
        return samplingFunctionMap[type]
    }
}
