/*
 * Sends a bundled "unassigned" image to the EPD service. execute finds the image's path on the IO
 * dispatcher, because fetchImagePath may search a directory and copy a file. It then hands that
 * path to the service through EpdServiceConnector. The image is kept in the app's external
 * Downloads directory, so later calls reuse that copy instead of reading the assets again.
 */
package info.velnonor.eink.client.usecase

import android.content.Context
import android.os.Environment
import info.velnonor.eink.client.service.EpdServiceConnector
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShowUnassignedUseCase (private val context: Context, private val epdServiceConnector: EpdServiceConnector) {

    suspend fun execute() {
        withContext(Dispatchers.IO) {
            val imagePath = fetchImagePath()

            epdServiceConnector.executeServiceCall { service ->
                service.sendImage(imagePath,0,0, 0, 0, true, 0)
            }
        }
    }

    // Returns the path of the unassigned image, copying it from the assets on first use.
    private fun fetchImagePath(): String {
        // getExternalFilesDir can return null when external storage is unavailable, in which case
        // the search below is skipped.
        val directory: File? = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

        if (directory != null) {
            for (file in directory.listFiles() ?: emptyArray()) {
                if (file.name == UNASSIGNED_IMAGE) {
                    return file.absolutePath
                }
            }
        }

        val outputFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UNASSIGNED_IMAGE);

        // Both streams are closed by use, even if a read or write throws.
        context.assets.open(UNASSIGNED_IMAGE).use { inputStream ->
            FileOutputStream(outputFile).use { outputStream ->
                val buffer = ByteArray(8 * 1024)

                while (true) {
                    val bytesRead = inputStream.read(buffer);

                    // read returns -1 only at end of stream, so the loop stops there. Each write
                    // uses bytesRead because the last chunk can be shorter than the 8 KiB buffer.
                    if (bytesRead == -1)
                        break;

                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.flush();
            }
        }

        return outputFile.absolutePath
    }

    companion object {
        const val UNASSIGNED_IMAGE = "unassigned.jpg"
    }
}
