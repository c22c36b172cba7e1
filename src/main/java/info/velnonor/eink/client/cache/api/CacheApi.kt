/*
 * Asks the server whether a cached resource has changed. It sends an if-modified-since header only
 * when a last-modified value is known. The status code, headers and optional body stream come back
 * as a CacheApiResult, or a Failure is returned instead.
 */
package info.velnonor.eink.client.cache.api

import info.velnonor.eink.client.api.VelnonorApi
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.carryOn
import info.velnonor.eink.client.rest.RetrofitProvider
import info.velnonor.eink.client.rest.createRequest
import timber.log.Timber

class CacheApi(private val retrofitProvider: RetrofitProvider) : ICacheApi {

    /**
     * The Retrofit service is created on first use rather than when CacheApi is constructed.
     */
    private val velnonorApi: VelnonorApi by lazy {
        retrofitProvider.retrofit.create(VelnonorApi::class.java)
    }

    override suspend fun checkResourceOnServer(resourceUrl: String, lastModified: String?): Either<Failure, CacheApiResult> {
        Timber.d("Checking resource on server: $resourceUrl, $lastModified")

        // Conditional request only when a last-modified value is known
        val headers: Map<String, String> = if (!lastModified.isNullOrEmpty()) {
            mutableMapOf("if-modified-since" to lastModified)
        } else {
            emptyMap()
        }

        // Any exception thrown while building or running the call becomes
        // Left(Failure.UnknownError) instead of reaching the caller.
        return runCatching {
            velnonorApi
                .cache(resourceUrl, headers)
                .createRequest()
                .carryOn { Either.Right(CacheApiResult(it.code, it.headers, it.body?.byteStream())) }
        }.getOrDefault(Either.Left(Failure.UnknownError))
    }
}
