/*
 * Stores cached resources in a Room database named cacheDatabase, which is built on first use.
 * Each call is passed to the cache DAO. Results are converted between stored CacheEntity rows and
 * CachedResource values.
 */
package info.velnonor.eink.client.cache.database

import android.content.Context
import androidx.room.Room
import info.velnonor.eink.client.cache.database.room.CacheDatabase
import info.velnonor.eink.client.cache.database.room.CacheEntity
import info.velnonor.eink.client.cache.database.room.CachedResource
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import timber.log.Timber

class RoomDatabase(private val context: Context) : IDatabase {
    private val database: CacheDatabase by lazy {
        Room.databaseBuilder(context, CacheDatabase::class.java, "cacheDatabase").build()
    }

    override suspend fun getByUrl(url: String): Either<Failure, CachedResource> {
        // When no row exists for the URL, NotFound is returned at once.
        val cacheEntity = database.cacheDao().getByUrl(url) ?: return Either.Left(Failure.NotFound)

        // A row whose url, lastModified or filePath is null or empty also gives Failure.NotFound,
        // so callers only receive complete records.
        return if (!cacheEntity.url.isNullOrEmpty() &&
            !cacheEntity.lastModified.isNullOrEmpty() &&
            !cacheEntity.filePath.isNullOrEmpty()
        ) {
            Timber.d("Cache resource: ${cacheEntity.url}, ${cacheEntity.lastModified} ${cacheEntity.filePath}")
            Either.Right(
                CachedResource(
                    cacheEntity.url,
                    cacheEntity.lastModified,
                    cacheEntity.filePath
                )
            )
        } else {
            Either.Left(Failure.NotFound)
        }
    }

    /**
     * The entity is built from only the resource's url, lastModified and filePath, passed as named
     * arguments.
     */
    override suspend fun add(resource: CachedResource) {
        database.cacheDao().insert(
            CacheEntity(url = resource.url, lastModified = resource.lastModified, filePath = resource.filePath)
        )
    }

    override suspend fun updateFilePathByUrl(url: String, filePath: String) {
        database.cacheDao().updateFilePathByUrl(url, filePath)
    }

    override suspend fun updateLastModifiedByUrl(url: String, lastModified: String) {
        database.cacheDao().updateLastModifiedByUrl(url, lastModified)
    }
}
