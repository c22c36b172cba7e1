/*
 * Declares suspending storage for cached resources keyed by URL: a lookup returning a failure or
 * resource, insertion, and separate updates of file path and last-modified value.
 */
package info.velnonor.eink.client.cache.database

import info.velnonor.eink.client.cache.database.room.CachedResource
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure

interface IDatabase {
    suspend fun getByUrl(url: String): Either<Failure, CachedResource>
    suspend fun add(resource: CachedResource)
    suspend fun updateFilePathByUrl(url: String, filePath: String)
    suspend fun updateLastModifiedByUrl(url: String, lastModified: String)
}
