/*
 * Points the device at a new server URL and restarts the app's launch activity so the change takes
 * effect. If the package has no launch intent, the previous URL is written back.
 */
package info.velnonor.eink.client.advancedconfiguration.executor

import android.content.Context
import android.content.Intent
import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.advancedconfiguration.model.Configuration
import info.velnonor.eink.client.advancedconfiguration.model.ServerConfiguration
import timber.log.Timber

class ServerConfigurationExecutor(
        private val context: Context,
        private val preferences: IPreferences
) : ConfigurationExecutor {

    override suspend fun execute(configuration: Configuration) {
        (configuration as ServerConfiguration).run {
            val previousUrl = preferences.getServerUrl()
            // If the URL is unchanged, nothing is written and the app is not relaunched.
            if (previousUrl == serverUrl) return

            if (Timber.treeCount > 0) {
                Timber.i("Moving device to $serverUrl")
            }
            preferences.setServerUrl(serverUrl)
            // An install rule key is stored only when it is non-empty. It is not reverted if the
            // relaunch below fails.
            installRuleKey?.takeIf { it.isNotEmpty() }?.let { preferences.setInstallRule(it) }
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.run {
                // FLAG_ACTIVITY_CLEAR_TASK clears the existing task before the launch activity
                // starts.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                context.startActivity(this)
            } ?: run {
                if (Timber.treeCount > 0) {
                    Timber.e("Unable to execute Server configuration!")
                }
                // Restores the old URL so the device stays on its current server.
                preferences.setServerUrl(previousUrl)
            }
        }
    }
}
