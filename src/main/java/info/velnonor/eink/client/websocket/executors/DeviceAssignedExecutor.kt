/*
 * Handles a device-assignment command by relaunching the app's own launch activity with its task
 * cleared, without reading the command at all. Logging runs only when a Timber tree is planted.
 * When the package has no launch intent, nothing restarts and only an error is logged.
 */
package info.velnonor.eink.client.websocket.executors

import android.content.Context
import android.content.Intent
import info.velnonor.eink.client.websocket.WebSocketCommand
import info.velnonor.eink.client.websocket.WebSocketCommandExecutor
import timber.log.Timber

class DeviceAssignedExecutor(
    private val context: Context
) : WebSocketCommandExecutor {

    override suspend fun execute(webSocketCommand: WebSocketCommand) {
        if (Timber.treeCount > 0) {
            Timber.i("Device assigned, restarting")
        }
        // The restarted app registers again and so picks up the assignment.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.run {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(this)
        } ?: run {
            if (Timber.treeCount > 0) {
                Timber.e("Unable to restart after device assignment!")
            }
        }
    }
}
