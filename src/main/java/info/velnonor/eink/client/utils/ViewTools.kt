/*
 * Renders a view off-screen into a new ARGB_8888 bitmap of the requested size, switching to the
 * main thread for measure, layout and draw.
 */
package info.velnonor.eink.client.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun View.getViewBitmap(width: Int, height: Int): Bitmap = withContext(Dispatchers.Main.immediate) {
    measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
    )
    layout(0, 0, width, height)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    draw(canvas)
    bitmap
}
