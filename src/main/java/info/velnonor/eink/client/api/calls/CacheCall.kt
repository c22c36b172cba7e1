package info.velnonor.eink.client.api.calls

import android.content.Context
import android.os.Environment
import info.velnonor.eink.client.api.VelnonorApi
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.carryOn
import info.velnonor.eink.client.rest.createRequest
import info.velnonor.eink.client.utils.hash
import info.velnonor.eink.client.utils.writeToFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File

/**
 * A retrofit call to download an image from a server and store it into the device's storage.
 */
class CacheCall(private val context: Context, private val velnonorApi: VelnonorApi) :
    SignageApiCall<String> {

    private var cacheUrl: String? = null

    /**
     * Prepares this api call to use a different image URL.
     */
    fun cacheUrl(cacheUrl: String): CacheCall {
        this.cacheUrl = cacheUrl
        return this
    }

    override suspend fun executeSignageApiCall(): Either<Failure, String> =
        withContext(Dispatchers.IO) {
            val cacheUrl = cacheUrl
            // bail out if no URL was set
            if (cacheUrl == null) {
                Either.Left(Failure.InvalidParameter)

            } else {
                if (Timber.treeCount > 0) Timber.d(null as Throwable?, "Caching: $cacheUrl")

                val request = velnonorApi.cache(cacheUrl, mutableMapOf()).createRequest()
                request.carryOn { response ->
                    if (Timber.treeCount > 0) Timber.d(null as Throwable?, "Cache response for $cacheUrl: ${response.code} ${response.headers}")

                    val responseBody = response.body?.byteStream()
                        ?: return@carryOn Either.Left(CacheCallFailure.MissingBody)

                    // The following line extracts the file ending from the MIME type of the file, falling back to jpg.
                    // Parameters such as "; charset=..." are left out.
                    val mimeSplit = response.headers.get("content-type")?.substringBefore(';')?.trim()?.split("/")
                    val suffix = mimeSplit?.last() ?: "jpg"
                    val file =
                        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "${cacheUrl.hash()}.${suffix}")
                    if (!responseBody.writeToFile(file)) return@carryOn Either.Left(Failure.UnknownError)
                    if (Timber.treeCount > 0) Timber.i(null as Throwable?, "Caching finished for $cacheUrl")

                    Either.Right(file.absolutePath)
                }
            }
        }

    sealed class CacheCallFailure : Failure.FeatureFailure() {
        data object MissingBody : CacheCallFailure()
    }
}
