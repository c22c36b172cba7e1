/*
 * Inflates the install screen, fills in a default server URL, and sends the typed URL to
 * registered listeners when the install button is clicked or when a two-minute countdown ends.
 * While the countdown runs, the button label shows the time left and updates every second. lockUi,
 * unlockUi and onInstall switch the field, the button and the progress bar between their idle and
 * busy states. showError displays messages as a short toast.
 */
package info.velnonor.eink.client.ui.install

import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import info.velnonor.eink.client.R
import info.velnonor.eink.client.mvc.BaseObservableViewMvc

class InstallViewMvcImpl(inflater: LayoutInflater, parent: ViewGroup?) :
    BaseObservableViewMvc<InstallViewMvc.Listener>(),
    InstallViewMvc {

    private val serverUrlEditText: EditText
    private val installBtnLayout: LinearLayoutCompat
    private val installBtnText: AppCompatTextView
    private val installBtnProgressBar: ProgressBar
    /**
     * Null until startCountDownTimer runs; holds the running countdown so that a click or a detach
     * can cancel it.
     */
    private var timer: CountDownTimer? = null

    override fun showError(errorString: String) {
        Toast.makeText(rootView.context, errorString, Toast.LENGTH_SHORT).show()
    }


    /**
     * An empty string falls back to the default URL; any other value is shown as given.
     */
    override fun setServerUrl(serverUrl: String) {
        serverUrlEditText.setText(
            serverUrl.ifEmpty { null } ?: DEFAULT_SERVER_URL,
            TextView.BufferType.EDITABLE
        )
    }


    /**
     * Changes only the label and the progress bar; disabling input is left to lockUi.
     */
    override fun onInstall() {
        installBtnText.text = "Checking server and installing application…"
        installBtnProgressBar.visibility = ProgressBar.VISIBLE
    }

    override fun lockUi() {
        serverUrlEditText.isEnabled = false
        installBtnLayout.isEnabled = false
    }

    /**
     * Resets the label to "Install" without restarting the countdown, so the remaining time is no
     * longer shown.
     */
    override fun unlockUi() {
        serverUrlEditText.isEnabled = true
        installBtnLayout.isEnabled = true
        installBtnText.text = "Install"
        installBtnProgressBar.visibility = ProgressBar.GONE
    }

    private fun installClicked() {
        // Cancelling first keeps a later tick from overwriting the busy label, and keeps onFinish
        // from sending a second install.
        timer?.cancel()
        val serverUrl = serverUrlEditText.text.toString()
        for (listener in listenersSnapshot()) {
            listener.onInstallClicked(serverUrl)
        }
        // Runs after the listeners are told, so the busy label replaces whatever they set.
        onInstall()
    }

    private fun startCountDownTimer() {
        // Ticks every 1000 ms across the whole timeout.
        timer = object : CountDownTimer(DIALOG_TIMEOUT_IN_MILLIS, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: with 95000 ms left, 95 s gives minutes 1 and seconds 35, so the label
                // reads "Install (01:35)".
                val minutes = millisUntilFinished / 1000 / 60
                val seconds = millisUntilFinished / 1000 % 60
                installBtnText.text = "Install (${convertTimeToString(minutes)}:${
                    convertTimeToString(seconds)
                })"
            }

            // Installs automatically with the current URL once the countdown runs out
            override fun onFinish() {
                installClicked()
            }
        }.start()
    }

    private fun convertTimeToString(time: Long): String {
        // Pads single digits so the label keeps a fixed width: 7 gives "07", and 10 stays "10".
        return if (time < 10) "0$time" else time.toString()
    }

    init {
        // With attachToRoot false, the view is returned but not added to the parent.
        val rootView = inflater.inflate(R.layout.fragment_install, parent, false)
        this.rootView = rootView

        serverUrlEditText = findViewById<EditText>(R.id.server_url_edit_text)
        installBtnLayout = findViewById(R.id.include_btn)
        installBtnText = findViewById(R.id.btn_progress_txt)
        installBtnProgressBar = findViewById(R.id.btn_progress_bar)

        installBtnText.text = "Install"
        // Preset so that an install can go ahead even if setServerUrl is never called.
        serverUrlEditText.setText(DEFAULT_SERVER_URL, TextView.BufferType.EDITABLE)

        installBtnLayout.setOnClickListener {
            installClicked()
        }
        // The countdown starts as soon as the view is built, so the install goes ahead unattended
        // unless the user clicks first. It ends with the screen, when its view leaves the window.
        startCountDownTimer()
        rootView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {}
            override fun onViewDetachedFromWindow(view: View) {
                timer?.cancel()
            }
        })
    }

    companion object {
        private const val DEFAULT_SERVER_URL = "https://editor.example"
        /**
         * Two minutes, so the first tick shows about "Install (02:00)".
         */
        private const val DIALOG_TIMEOUT_IN_MILLIS: Long = 120000
    }
}
