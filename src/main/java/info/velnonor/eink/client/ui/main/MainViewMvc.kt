package info.velnonor.eink.client.ui.main

import android.graphics.Bitmap

import info.velnonor.eink.client.mvc.ObservableViewMvc

/**
 * Main screen view; observers register as a Listener to receive its button clicks.
 */
interface MainViewMvc : ObservableViewMvc<MainViewMvc.Listener> {

    fun setDeviceName(deviceName: String)

    /**
     * Sets the last loaded image bitmap.
     */
    fun setLastLoadedImage(bitmap: Bitmap)

    /**
     * Every callback goes to each registered listener and carries no arguments.
     */
    interface Listener {
        /**
         * Called when the check for content update button is clicked.
         */
        fun onCheckButtonClicked()

        /**
         * Called when the clear cache button is clicked.
         */
        fun onClearCacheButtonClicked()

        /**
         * Called when the clear image button is clicked.
         */
        fun onClearImageButtonClicked()
    }
}
