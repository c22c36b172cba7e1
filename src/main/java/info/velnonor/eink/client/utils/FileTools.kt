/*
 * Helpers that move bytes and pixels between app assets, streams, strings, bitmaps and files.
 * Copies use 8192-byte buffers. The stream writer checks coroutine cancellation on each chunk and
 * reports failure as false instead of throwing. The bitmap helper returns a new copy with outlined
 * text and recycles its receiver, and the activation code is kept as a text file in the app's
 * external documents folder.
 */
package info.velnonor.eink.client.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Environment
import com.google.common.hash.Hashing
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.InputStream
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Returns whether the destination exists after copying; a missing asset or an unwritable path
 * throws rather than returning false.
 */
fun Context.copyFileFromAssets(fileName: String, destination: String): Boolean {
    assets.open(fileName).use { inputStream ->
        FileOutputStream(destination).use { outputStream ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }
            outputStream.flush()
            val file = File(destination)
            return file.exists()
        }
    }
}

/**
 * Hex form of the SHA-256 digest of the string's UTF-8 bytes, 64 characters long.
 */
fun String.hash(): String {
    return Hashing.sha256()
        .hashString(this, StandardCharsets.UTF_8)
        .toString()
}


/**
 * Closes the receiver when done; cancellation, a destination removed mid-copy or any I/O error all
 * end in false through runCatching.
 */
suspend fun InputStream.writeToFile(destination: File): Boolean {
    return runCatching {
        use { inputStream ->
            BufferedOutputStream(FileOutputStream(destination)).use { bufferedStream ->
                val bufferSize = 8192
                val buffer = ByteArray(bufferSize)
                var bytesRead = inputStream.read(buffer)
                while (bytesRead >= 0) {
                    currentCoroutineContext().ensureActive()
                    if (!destination.exists()) {
                        throw FileNotFoundException()
                    }
                    bufferedStream.write(buffer, 0, bytesRead)
                    bytesRead = inputStream.read(buffer)
                }
            }
        }
    }.isSuccess
}


fun Bitmap.drawTextToBitmap(
    textSize: Int,
    positionX: Int,
    positionY: Int,
    scale: Float,
    text: String
): Bitmap {
    // Get the bitmap configuration
    val bitmapConfig = this.config!!
    // Drawing happens on a mutable copy, and the receiver is recycled below, so callers must use
    // only the returned bitmap.
    val bitmap = this.copy(bitmapConfig, true)

    // Prepare canvas
    val canvas = Canvas(bitmap)

    // Getting text dimensions
    val basePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    basePaint.color = Color.WHITE // Text color
    basePaint.textSize = textSize * scale // Text size
    basePaint.setShadowLayer(1f, 0f, 1f, Color.BLACK) // Text shadow

    val textRect = Rect()
    basePaint.getTextBounds(text, 0, text.length, textRect)

    // Taking the position
    val centerX = positionX - (textRect.width() / 2) // Horizontal alignment
    // Bounds above the baseline are negative: top -20 and bottom 0 give centerY -10, so the
    // baseline lands 10 px below positionY; horizontally, width 40 at positionX 100 starts the
    // text at 80.
    val centerY = positionY - textRect.centerY() // Vertical alignment: drawText's y is the baseline

    // Drawing text
    canvas.drawText(text, centerX.toFloat(), centerY.toFloat(), basePaint)

    // This second pass draws a 2 px black stroke at the same spot, outlining the white fill drawn
    // above.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 2f
    paint.color = Color.BLACK
    paint.textSize = textSize * scale
    canvas.drawText(text, centerX.toFloat(), centerY.toFloat(), paint)

    // Free bitmap for GC
    if (!this.isRecycled) {
        this.recycle()
    }

    return bitmap
}

fun getActivationCodeFile(context: Context): File =
    File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "activationCode.txt")

/**
 * Replaces any existing content, since FileWriter opens the file without append.
 */
fun String.writeToFile(destination: File) = BufferedWriter(FileWriter(destination)).use {
    it.write(this)
}
