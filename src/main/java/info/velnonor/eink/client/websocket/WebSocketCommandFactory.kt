/*
 * Sends each decoded command to the executor registered for its runtime class. The executors are
 * built once, when the factory is constructed. A command with no registered executor is only
 * logged, and only when a Timber tree is planted.
 */
package info.velnonor.eink.client.websocket

import android.content.Context
import info.velnonor.eink.client.usecase.UseCaseFactory
import info.velnonor.eink.client.websocket.commands.DeviceAssigned
import info.velnonor.eink.client.websocket.commands.ScreenshotReady
import info.velnonor.eink.client.websocket.executors.DeviceAssignedExecutor
import info.velnonor.eink.client.websocket.executors.ScreenshotReadyExecutor
import timber.log.Timber

class WebSocketCommandFactory(
    context: Context,
    useCaseFactory: UseCaseFactory
) {

    private val executorMap = mutableMapOf<Class<out WebSocketCommand>, WebSocketCommandExecutor>(
        ScreenshotReady::class.java to ScreenshotReadyExecutor(useCaseFactory),
        DeviceAssigned::class.java to DeviceAssignedExecutor(context),
    )

    suspend fun execute(webSocketCommand: WebSocketCommand) {
        // The lookup uses the exact runtime class, so a subclass of a registered command finds no
        // executor.
        executorMap[webSocketCommand.javaClass]?.execute(webSocketCommand)
            ?: run {
                if (Timber.treeCount > 0) {
                    Timber.w("Unsupported WebSocket command ${webSocketCommand.javaClass}")
                }
            }
    }
}
