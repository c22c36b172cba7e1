/*
 * Lists every metric kind the client knows. MetricSamplerFunctionProvider keys its sampler map on
 * these constants.
 */
package info.velnonor.eink.client.metric

/**
 * Constants are kept in alphabetical order. Inserting one shifts the ordinals of those after it.
 */
enum class MetricType {
    ANR_COUNT,
    BATTERY,
    CPU,
    CPU_LOAD_1,
    CPU_LOAD_5,
    CPU_TEMP,
    CRASH_COUNT,
    FILE_COUNT,
    FPS,
    FRONTEND_PROCESS_CRASH_COUNT,
    GC_COUNT,
    GC_RUN_AVG,
    LOG_ERROR,
    LOG_INFO,
    LOG_WARN,
    NET_APP_RX,
    NET_APP_TX,
    NET_INTERNET_CONNECTION,
    NET_SYS_RX,
    NET_SYS_TX,
    NUMBER_OF_PROCESSES,
    NUMBER_OF_THREADS,
    REQ_COUNT,
    SENSOR_EVENT_COUNT,
    SERVER_AVG_REQ,
    SERVER_PING,
    STARTUP_COUNT,
    SYSTEM_ERROR_COUNT,
    U_FILE_COUNT,
    USER_INTERACTION_COUNT,
    USED_APP_MEM,
    USED_STORAGE,
    USED_SYS_MEM,
    USED_VM_MEM,
    WEB_VIEW_CRASH_COUNT,
    WIFI_SIGNAL_DBM,
    WIFI_SIGNAL_LEVEL
}
