package info.velnonor.eink.client.cache

import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure

/**
 * Resource access point.
 *
 */
interface ICache {

    /**
     * Get file for [url].
     *
     * @param url Source url for resource.
     * @return Cached resource result or failure.
     */
    suspend fun fetchResource(url: String): Either<Failure, CacheResult>
}
