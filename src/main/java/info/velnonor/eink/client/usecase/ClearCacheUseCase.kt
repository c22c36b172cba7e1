/*
 * Deletes the files directly inside the app's external Downloads directory on the IO dispatcher,
 * logging their count first when a Timber tree is planted.
 */
package info.velnonor.eink.client.usecase

import android.content.Context
import android.os.Environment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

class ClearCacheUseCase(private val context: Context) {

    suspend fun execute() {
        withContext(Dispatchers.IO) {
            // If the directory is unavailable, or listFiles returns null, nothing is deleted or
            // logged.
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { directory ->
                directory.listFiles()?.let { downloadedFiles ->
                    if (Timber.treeCount > 0) {
                        Timber.d(null as Throwable?, "Clearing cached files (${downloadedFiles.size})")
                    }
                    downloadedFiles.forEach { file ->
                        file.delete()
                    }
                }
            }
        }
    }
}
