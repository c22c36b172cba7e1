/*
 * Room queries for the resource_info table, keyed by url; inserting a url that already exists is
 * silently ignored, so a known row can change only through the two update queries.
 */
package info.velnonor.eink.client.cache.database.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CacheDao {
    /**
     * Returns null when no row has this url.
     */
    @Query("SELECT * FROM resource_info WHERE url = :url")
    fun getByUrl(url: String): CacheEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(entity: CacheEntity)

    @Query("UPDATE resource_info SET last_modified = :lastModified WHERE url = :url")
    fun updateLastModifiedByUrl(url: String, lastModified: String)

    @Query("UPDATE resource_info set file_path = :filePath WHERE url = :url")
    fun updateFilePathByUrl(url: String, filePath: String)
}
