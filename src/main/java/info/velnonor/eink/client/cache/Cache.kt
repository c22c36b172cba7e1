package info.velnonor.eink.client.cache

import android.content.Context
import android.os.Environment
import info.velnonor.eink.client.cache.api.ICacheApi
import info.velnonor.eink.client.cache.database.IDatabase
import info.velnonor.eink.client.cache.database.room.CachedResource
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.carryOn
import info.velnonor.eink.client.utils.empty
import info.velnonor.eink.client.utils.hash
import info.velnonor.eink.client.utils.writeToFile
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import okhttp3.Headers
import timber.log.Timber

/**
 * Caching rough implementation.
 * Right now it caches the images only into Android downloads and supports no cached item purge mechanism.
 *
 * @param context Application context.
 * @param database Caching database.
 * @param api Api used to fetch data from source.
 */
internal class Cache(
    private val context: Context,
    private val database: IDatabase,
    private val api: ICacheApi
) : ICache {

    override suspend fun fetchResource(url: String): Either<Failure, CacheResult> =
        database.getByUrl(url).foldAsync(
            { onResourceNotFoundInDatabase(url) },
            { onResourceFoundInDatabase(it) }
        )

    private suspend fun onResourceFoundInDatabase(cachedResource: CachedResource) =
        checkResourceOnServer(
            cachedResource.url,
            cachedResource.lastModified,
            cachedResource.filePath
        )

    private suspend fun onResourceNotFoundInDatabase(url: String) =
        checkResourceOnServer(url)

    /**
     * With no cached entry, lastModified and filePath stay null, so the server check is
     * unconditional.
     */
    private suspend fun checkResourceOnServer(
        url: String,
        lastModified: String? = null,
        filePath: String? = null
    ): Either<Failure, CacheResult> =
        api.checkResourceOnServer(url, lastModified)
            .carryOn { apiResult ->
                when (apiResult.statusCode) {
                    HttpURLConnection.HTTP_NOT_MODIFIED -> onNotModified(
                        url,
                        apiResult.headers,
                        filePath
                    )
                    HttpURLConnection.HTTP_OK -> onFound(
                        url,
                        apiResult.headers,
                        apiResult.responseStream,
                        filePath
                    )
                    else -> onNotFound()
                }
            }

    private suspend fun onNotModified(
        url: String,
        headers: Headers,
        filePath: String?
    ): Either<Failure, CacheResult> {
        // A 304 is usable only when a cached file path exists; without one there is nothing to
        // return, so it becomes UnknownError.
        return if (!filePath.isNullOrEmpty()) {
            if (Timber.treeCount > 0) Timber.d("Resource is not modified $url")

            database.updateLastModifiedByUrl(url, headers["last-modified"] ?: String.empty)
            Either.Right(CacheResult(filePath, false))
        } else
            Either.Left(Failure.UnknownError)
    }

    private fun onNotFound(): Either<Failure, CacheResult> =
        Either.Left(Failure.NotFound)

    private suspend fun onFound(
        url: String,
        headers: Headers,
        responseStream: InputStream?,
        filePath: String?
    ): Either<Failure, CacheResult> =
        if (responseStream != null) run {
            if (Timber.treeCount > 0) Timber.d("Resource is modified $url")

            // The extension is the part after the last "/" of the content type, parameters left
            // out, so "image/png; charset=x" gives "png"; "jpg" is used only when the header is missing.
            val extension = headers["content-type"]?.substringBefore(';')?.trim()?.split("/").run {
                this?.get(this.lastIndex) ?: "jpg"
            }
            val targetFile =
                if (!filePath.isNullOrEmpty())
                    File(filePath)
                else
                    File(
                        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        "${url.hash()}.$extension"
                    )
            // The file is written before the database is touched, so a row is added only after
            // writing succeeds; a failed write is a failure.
            if (!responseStream.writeToFile(targetFile)) return@run Either.Left(Failure.UnknownError)

            // A known URL keeps its file, which was overwritten above, so only its last-modified
            // is refreshed; a new URL gets a database row.
            if (!filePath.isNullOrEmpty()) {
                database.updateLastModifiedByUrl(url, headers["last-modified"] ?: String.empty)
            } else {
                database.add(
                    CachedResource(
                        url,
                        headers["last-modified"],
                        targetFile.absolutePath
                    )
                )
            }

            if (Timber.treeCount > 0) Timber.i("Caching finished for $url")
            Either.Right(CacheResult(targetFile.absolutePath, true))
        } else Either.Left(Failure.UnknownError)

}
