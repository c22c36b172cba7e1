/*
 * Builds a view for a screen that has no assignment yet, showing its install code and the server
 * URL it should be connected through.
 */
package info.velnonor.eink.client.ui.install.layout

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import info.velnonor.eink.client.R

class InstallCodeLayout(serverUrl: String, installCode: String, context: Context) : ConstraintLayout(context) {
    init {
        // Passing this as the root attaches the inflated children to this view, so the two
        // findViewById calls below resolve them.
        LayoutInflater.from(context).inflate(R.layout.install_code_layout, this)
        findViewById<TextView>(R.id.install_code_title_2).text =
                "This is an unassigned screen, connect it to the provided server using the CMS. ($serverUrl)"
        // Shown exactly as given; the code is neither formatted nor checked here.
        findViewById<TextView>(R.id.install_code_code).text = installCode
    }
}
