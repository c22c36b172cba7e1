/*
 * Provides the single navigation action from the install screen to the main screen, wrapped as
 * NavDirections with no arguments.
 */
package info.velnonor.eink.client.ui.install

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import info.velnonor.eink.client.R

class InstallFragmentDirections private constructor() {
    companion object {
        fun actionInstallFragmentToMainFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_installFragment_to_mainFragment)
    }
}
