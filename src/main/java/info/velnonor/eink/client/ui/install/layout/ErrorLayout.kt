/*
 * Builds a view that shows an error title and message, inflating its layout directly into this
 * ConstraintLayout.
 */
package info.velnonor.eink.client.ui.install.layout

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import info.velnonor.eink.client.R

class ErrorLayout(errorTitle: String, errorMessage: String, context: Context) : ConstraintLayout(context) {
    init {
        // Passing this as the root attaches the inflated children here, so the lookups below find
        // them on this view.
        LayoutInflater.from(context).inflate(R.layout.install_error_layout, this)
        findViewById<TextView>(R.id.install_error_title).text = errorTitle
        findViewById<TextView>(R.id.install_error_message).text = errorMessage
    }
}
