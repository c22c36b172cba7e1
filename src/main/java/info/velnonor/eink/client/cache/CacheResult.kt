package info.velnonor.eink.client.cache

/**
 * Result of [fetchResource] operation.
 *
 * @param filePath Resource cached filepath.
 * @param changed Indicates if resource was updated.
 */
data class CacheResult(
    val filePath: String,
    val changed: Boolean
)
