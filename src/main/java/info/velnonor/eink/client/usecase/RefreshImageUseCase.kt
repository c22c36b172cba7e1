/*
 * Decides on each wake-up whether to push a picture to the e-paper display or power it off until
 * the next wake-up. `execute` compares the incoming path with the last loaded picture kept in
 * preferences, first by path text and then by MD5 of both files. It then either prepares a copy
 * sized, labelled and rotated for the screen and sends it through the service connector, or powers
 * off for the configured delay. Any thrown error clears the stored picture and also powers off, so
 * the caller always gets `Right(Unit)`.
 */
package info.velnonor.eink.client.usecase

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.DisplayMetrics
import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.service.EpdServiceConnector
import info.velnonor.eink.client.utils.drawTextToBitmap
import info.velnonor.eink.client.utils.empty
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.HashingSink
import okio.blackholeSink
import okio.buffer
import okio.source
import timber.log.Timber

class RefreshImageUseCase(
    private val context: Context,
    private val preferences: IPreferences,
    private val epdServiceConnector: EpdServiceConnector,
) {
    /**
     * Failures never reach the caller as `Left`; they are handled in `onFailure` and the result is
     * still `Right(Unit)`.
     */
    suspend fun execute(filePath: String, force: Boolean): Either<Failure, Unit> = withContext(Dispatchers.IO) {
        kotlin.runCatching {
            val lastLoadedPicture: String = preferences.getLastLoadedPicture()

            // `force` skips every check. An empty path without `force` always sleeps. `contains`
            // is a substring test, and the hash comparison only runs when that test fails.
            if ((filePath.isNotEmpty() && !lastLoadedPicture.contains(filePath) && !isSameImageByHash(filePath, lastLoadedPicture)) || force) {
                Timber.i("Loading next picture!")
                val imagePath: String = resizeImage(filePath)

                sendImage(imagePath)
            } else {
                val time = preferences.getNextWakeUpDelayInSeconds()
                Timber.i("There is no new image to load! Going to sleep for $time s")
                epdServiceConnector.powerOff(time)
            }
        }.onFailure {
            // Clearing the stored picture means the next call's substring test fails and hashing
            // an empty path yields null, so the next non-empty path is loaded.
            preferences.setLastLoadedPicture(String.empty)
            val time: Int = preferences.getNextWakeUpDelayInSeconds()
            Timber.i("Cannot load new image! Going to sleep for $time s")
            epdServiceConnector.powerOff(time)
        }

        Either.Right(Unit)
    }

    private suspend fun resizeImage(imagePath: String): String {
        val options = BitmapFactory.Options()
        // Only the dimensions are read, so no pixel memory is allocated for this probe.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imagePath, options)
        val imageWidth: Int = options.outWidth
        val imageHeight: Int = options.outHeight

        val targetFileWidth: Int = preferences.getScreenWidth()
        val targetFileHeight: Int = preferences.getScreenHeight()
        val showScreenName: Boolean = preferences.getShowScreenName()
        val imageRotation: Int = preferences.getRotation()

        // For example, an 800x480 image on an 800x480 screen, with no name strip and rotation 0,
        // is sent as is.
        if (targetFileWidth != imageWidth || targetFileHeight != imageHeight || showScreenName || imageRotation != 0) {
            // For example, "/pics/a.png" becomes "/pics/a.png-resized.png". The original is copied
            // first and the copy is decoded, so the source file is never written.
            val resizedImagePath = imagePath + "-resized." + File(imagePath).extension
            withContext(Dispatchers.IO) {
                FileInputStream(imagePath).use { `in` ->
                    FileOutputStream(resizedImagePath).use { out ->
                        val buffer = ByteArray(1024)
                        var read: Int
                        while (`in`.read(buffer).also { read = it } > 0) {
                            out.write(buffer, 0, read)
                        }
                    }
                }
            }

            val temp = BitmapFactory.decodeFile(resizedImagePath)
            val normalized: Bitmap = if (showScreenName) {
                val stripSize = 100
                // The label strip covers the bottom 100 px; on a 480 px high image it starts at y
                // = 380.
                val upperMargin = temp.height - stripSize
                val textSize = 24
                val metrics: DisplayMetrics = context.resources.displayMetrics
                temp.drawTextToBitmap(textSize, stripSize, upperMargin, metrics.density, preferences.getDeviceName())
            } else {
                temp
            }

            // Passing false for filtering gives nearest-neighbour scaling.
            val scaled: Bitmap = Bitmap.createScaledBitmap(normalized, targetFileWidth, targetFileHeight, false)
            val rotated: Bitmap
            if (imageRotation != 0) {
                val matrix = Matrix()
                // Rotation runs after scaling, so with 90° an 800x480 target produces a 480x800
                // bitmap.
                matrix.postRotate(imageRotation.toFloat())

                rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, matrix, true)
            } else {
                rotated = scaled
            }

            // copy data to disk
            withContext(Dispatchers.IO) {
                // This overwrites the raw copy made above with the final JPEG at quality 90.
                FileOutputStream(resizedImagePath).use { out -> rotated.compress(Bitmap.CompressFormat.JPEG, 90, out) }
                if (!rotated.isRecycled) {
                    rotated.recycle()
                }
                if (!normalized.isRecycled) {
                    normalized.recycle()
                }
            }

            return resizedImagePath
        }

        return imagePath
    }

    private suspend fun sendImage(imagePath: String) {
        // The zeros and `true` are passed to the service as given; the call goes through the
        // connector rather than a held service reference.
        epdServiceConnector.executeServiceCall { epdService -> epdService.sendImage(imagePath, 0, 0, 0, 0, true, 0) }
    }

    /**
     * Both files are streamed through an okio MD5 sink into a black hole, so only the digest is
     * kept in memory. Any error while opening or reading a file makes that hash null.
     */
    private fun isSameImageByHash(newImagePath: String, oldImagePath: String): Boolean {
        val newImageHash = runCatching {
            val file = File(newImagePath)
            file.source().buffer().use { source ->
                val hashingSink = HashingSink.md5(blackholeSink())
                hashingSink.use {
                    source.readAll(hashingSink)
                    hashingSink.hash.hex()
                }
            }
        }.getOrNull()

        val oldImageHash = runCatching {
            val file = File(oldImagePath)
            file.source().buffer().use { source ->
                val hashingSink = HashingSink.md5(blackholeSink())
                hashingSink.use {
                    source.readAll(hashingSink)
                    hashingSink.hash.hex()
                }
            }
        }.getOrNull()

        // A null hash on either side, such as a missing file, counts as different, so two
        // unreadable files are never treated as the same image.
        return newImageHash != null && oldImageHash != null && newImageHash == oldImageHash
    }
}
