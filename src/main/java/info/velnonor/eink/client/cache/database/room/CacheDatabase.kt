/*
 * Room database at schema version 1 whose only table comes from CacheEntity, accessed through
 * CacheDao.
 */
package info.velnonor.eink.client.cache.database.room

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [CacheEntity::class],
    version = 1
)
abstract class CacheDatabase : RoomDatabase() {
    abstract fun cacheDao(): CacheDao
}
