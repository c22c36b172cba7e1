/*
 * Builds the main screen from the fragment_main layout and passes each of its three button clicks
 * on to every registered MainViewMvc.Listener. The constructor inflates the root view and wires
 * all click handlers, so setDeviceName and setLastLoadedImage can be called once construction is
 * done.
 */
package info.velnonor.eink.client.ui.main

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import info.velnonor.eink.client.R
import info.velnonor.eink.client.mvc.BaseObservableViewMvc

class MainViewMvcImpl(
    layoutInflater: LayoutInflater,
    parent: ViewGroup?
) : BaseObservableViewMvc<MainViewMvc.Listener>(), MainViewMvc {

    private val deviceNameTextView: TextView

    init {
        // attachToRoot is false, so the inflated view is not added to parent here; parent only
        // supplies the layout parameters.
        rootView = layoutInflater.inflate(R.layout.fragment_main, parent, false)
        deviceNameTextView = findViewById(R.id.main_device_name)

        findViewById<Button>(R.id.main_check_for_content_update_button).setOnClickListener {
            for (listener in listenersSnapshot()) {
                listener.onCheckButtonClicked()
            }
        }

        findViewById<Button>(R.id.main_clear_cache_button).setOnClickListener {
            for (listener in listenersSnapshot()) {
                listener.onClearCacheButtonClicked()
            }
        }

        findViewById<Button>(R.id.main_clear_image_button).setOnClickListener {
            for (listener in listenersSnapshot()) {
                listener.onClearImageButtonClicked()
            }
        }
    }

    override fun setDeviceName(deviceName: String) {
        deviceNameTextView.text = deviceName
    }

    override fun setLastLoadedImage(bitmap: Bitmap) {
        // The ImageView is looked up on every call instead of being kept in a field like the
        // device name view.
        findViewById<ImageView>(R.id.main_currently_loaded_image).setImageBitmap(bitmap)
    }
}
