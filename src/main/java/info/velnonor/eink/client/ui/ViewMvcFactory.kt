/*
 * Creates the two screen view objects, main and install, from one shared LayoutInflater. Each
 * getter builds a new instance on every call, passing the optional parent through to it.
 */
package info.velnonor.eink.client.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import info.velnonor.eink.client.ui.install.InstallViewMvc
import info.velnonor.eink.client.ui.install.InstallViewMvcImpl
import info.velnonor.eink.client.ui.main.MainViewMvc
import info.velnonor.eink.client.ui.main.MainViewMvcImpl

class ViewMvcFactory(private val layoutInflater: LayoutInflater) {

    fun getMainViewMvc(parent: ViewGroup?): MainViewMvc {
        return MainViewMvcImpl(layoutInflater, parent)
    }

    fun getInstallViewMvc(parent: ViewGroup?): InstallViewMvc {
        return InstallViewMvcImpl(layoutInflater, parent)
    }

}
