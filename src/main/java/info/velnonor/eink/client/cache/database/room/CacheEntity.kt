/*
 * Room row for one cached url with its file path and last-modified value; the unique url index
 * makes CacheDao's ignore-on-conflict insert skip duplicate urls.
 */
package info.velnonor.eink.client.cache.database.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "resource_info",
    indices = [Index(value = ["url"], unique = true)]
)
data class CacheEntity (
    @PrimaryKey(autoGenerate = true)
    val uid: Int = 0,
    @ColumnInfo(name = "url")
    val url: String?,
    @ColumnInfo(name = "last_modified")
    val lastModified: String?,
    @ColumnInfo(name = "file_path")
    val filePath: String?
)
