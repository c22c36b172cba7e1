/*
 * Renders a view to a screen-sized bitmap, saves it as a JPEG in the external Downloads directory
 * and sends that path to the e-paper service, unless the picture was the last one loaded and force
 * is false.
 */
package info.velnonor.eink.client.usecase

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.view.View
import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.service.EpdServiceConnector
import info.velnonor.eink.client.utils.getViewBitmap
import java.io.File
import java.io.FileOutputStream

class ShowImageUseCase(
    private val context: Context,
    private val preferences: IPreferences,
    private val epdServiceConnector: EpdServiceConnector,
) {

    suspend fun execute(
        pictureName: String,
        view: View,
        force: Boolean = false
    ) {
        val loadedPicture = preferences.getLastLoadedPicture()
        // With endsWith, a stored full path can match a bare name: a stored path ending in
        // /abc.jpg skips a call for abc.jpg.
        if (loadedPicture.endsWith(pictureName) && force.not()) return

        val isC1 = Build.MODEL == "EP-C131"
        // A stored width or height of zero or less falls back to 1600x1200 on EP-C131 and to
        // 3200x1800 on any other model.
        val screenWidth = preferences.getScreenWidth()
            .takeIf { it > 0 }
            ?: (if (isC1) 1600 else 3200)
        val screenHeight = preferences.getScreenHeight()
            .takeIf { it > 0 }
            ?: (if (isC1) 1200 else 1800)

        val bitmap = view.getViewBitmap(
            width = screenWidth,
            height = screenHeight
        )

        val file = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            pictureName,
        )
        val image = file.absolutePath
        // Any existing file is overwritten. The bitmap is recycled only after compress has
        // finished writing it.
        FileOutputStream(image).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
            if (bitmap.isRecycled.not()) {
                bitmap.recycle()
            }
        }

        epdServiceConnector.executeServiceCall {
            it.sendImage(image, 0, 0, 0, 0, true, 0)
        }

    }

}
