/*
 * Cached url and file path with optional last-modified; @Keep protects it from code shrinking.
 */
package info.velnonor.eink.client.cache.database.room

import androidx.annotation.Keep

@Keep
data class CachedResource(
    val url: String,
    val lastModified: String?,
    val filePath: String
)
