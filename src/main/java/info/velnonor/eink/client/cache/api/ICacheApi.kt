/*
 * Declares the suspending server check for a resource URL, returning a failure or result.
 */
package info.velnonor.eink.client.cache.api

import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure

interface ICacheApi {
    suspend fun checkResourceOnServer(resourceUrl: String, lastModified: String?): Either<Failure, CacheApiResult>
}
