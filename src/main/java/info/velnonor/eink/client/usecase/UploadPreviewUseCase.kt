/*
 * Builds a small JPEG preview of the last loaded picture and uploads it for this device. execute
 * reads the picture file path from preferences and decodes it into a bitmap. scalePreview shrinks
 * the bitmap so its longer side is 320 pixels, and the result is JPEG-encoded and sent through the
 * preview call with isHighRes set to false. Any thrown error becomes
 * Either.Left(Failure.UnknownError).
 */
package info.velnonor.eink.client.usecase

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.api.calls.CallFactory
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import kotlin.math.roundToInt

/**
 * Handles preview upload requests
 */
class UploadPreviewUseCase(
    private val preferences: IPreferences,
    private val callFactory: CallFactory
) {

    suspend fun execute(): Either<Failure, Unit> {
        return try {

            var byteArray: ByteArray? = null
            // decodeStream returns null for a file it cannot decode; the !! then throws, and the
            // catch below turns that into UnknownError.
            val bitmap = FileInputStream(preferences.getLastLoadedPicture()).use { BitmapFactory.decodeStream(it) }!!
            scalePreview(bitmap, false).also { scaledImage ->
                ByteArrayOutputStream().use { outputStream ->
                    scaledImage.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                    byteArray = outputStream.toByteArray()
                    // Both bitmaps are recycled only after the JPEG bytes are copied out. The
                    // isRecycled checks matter because createScaledBitmap can return the source
                    // bitmap itself when the size is unchanged.
                    if (!scaledImage.isRecycled) {
                        scaledImage.recycle()
                    }
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                }
            }

            // If no bytes were produced, the upload is skipped and InvalidParameter is returned.
            val image = byteArray?.toRequestBody() ?: return Either.Left(Failure.InvalidParameter)

            callFactory.getPreviewCallV2()
                .deviceId(preferences.getDeviceId())
                .isHighRes(false)
                .setImage(image)
                .executeSignageApiCall()

        } catch (e: Throwable) {
            // Logging happens only when a Timber tree is planted.
            if (Timber.treeCount > 0) {
                Timber.e(e, "Cannot upload preview")
            }
            Either.Left(Failure.UnknownError)
        }
    }

    private fun scalePreview(originalBitmap: Bitmap, isHighResolution: Boolean): Bitmap {

        // For a landscape 1280x800 bitmap, width is 320 and height is 320/1.6 = 200. For a
        // portrait 600x800 bitmap, width is 320/1.333 = 240 and height is 320. A square bitmap
        // falls into the portrait branches and becomes 320x320.
        val width = if (isHighResolution) originalBitmap.width else {
            if (originalBitmap.width > originalBitmap.height)
                320
            else
                (320 / (originalBitmap.height.toFloat() / originalBitmap.width.toFloat())).roundToInt()
        }

        val height = if (isHighResolution) originalBitmap.height else {
            if (originalBitmap.width > originalBitmap.height)
                (320 / (originalBitmap.width.toFloat() / originalBitmap.height.toFloat())).roundToInt()
            else
                320
        }

        // Passing false for filter means no bilinear filtering is used when scaling.
        return Bitmap.createScaledBitmap(originalBitmap, width, height, false)
    }
}
