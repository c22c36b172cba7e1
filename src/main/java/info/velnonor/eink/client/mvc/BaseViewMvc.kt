/*
 * Base for views that wrap one root View; the lookup, context and string helpers all read
 * rootView.
 */
package info.velnonor.eink.client.mvc

import android.content.Context
import android.view.View

abstract class BaseViewMvc : ViewMvc {

    /**
     * Subclasses must set this before any helper runs, or the access throws.
     */
    override lateinit var rootView: View
        protected set

    protected fun <T : View> findViewById(id: Int): T {
        return rootView.findViewById(id)
    }

    protected val context: Context
        get() = rootView.context

    protected fun getString(id: Int) = context.getString(id)

    protected fun getVisibleOrGone(predicate: Boolean) =
        if (predicate) {
            View.VISIBLE
        } else {
            View.GONE
        }
}
