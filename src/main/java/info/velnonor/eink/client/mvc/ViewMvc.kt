/*
 * A view component exposing the single Android View it renders.
 */
package info.velnonor.eink.client.mvc

import android.view.View

interface ViewMvc {

    val rootView: View
}
