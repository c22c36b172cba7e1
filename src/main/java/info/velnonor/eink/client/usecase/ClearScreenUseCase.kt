/*
 * Clears the e-ink display by sending the clear.jpg image through the EPD service connector. On
 * the IO dispatcher, the image path is resolved first, then passed to sendImage. A copy already in
 * external Downloads is reused; otherwise the bundled asset is copied there.
 */
package info.velnonor.eink.client.usecase

import android.content.Context
import android.os.Environment

import info.velnonor.eink.client.service.EpdServiceConnector

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClearScreenUseCase(
    private val context: Context,
    private val epdServiceConnector: EpdServiceConnector
) {

    companion object {
        const val CLEAR_IMAGE = "clear.jpg"
    }

    suspend fun execute() {
        withContext(Dispatchers.IO) {
            val imagePath = fetchImagePath()
            epdServiceConnector.executeServiceCall {
                it.sendImage(
                    imagePath, 0, 0, 0, 0, true, 0
                )
            }
        }
    }

    private fun fetchImagePath(): String {
        // The match is on the exact file name, so after ClearCacheUseCase empties Downloads, the
        // next call copies the asset again.
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.listFiles()?.let { files ->
            files.firstOrNull { it.name == CLEAR_IMAGE }?.let { file ->
                return file.absolutePath
            }
        }

        // copy image from assets to download folder
        val imageFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), CLEAR_IMAGE)
        // use closes both streams even if copying throws; the exception then reaches the caller of
        // execute.
        context.assets.open(CLEAR_IMAGE).use { input ->
            FileOutputStream(imageFile).use { output ->
                val buffer = ByteArray(8 * 1024)
                var read: Int
                // read returns -1 at end of stream, and each pass writes only the bytes just read,
                // not the whole 8 KiB buffer.
                while (input.read(buffer).also { read = it } != -1) {
                    output.write(buffer, 0, read)
                }
                output.flush()
            }
        }
        return imageFile.absolutePath
    }
}
