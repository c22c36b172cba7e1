/*
 * Handles a ScreenshotReady command by passing its absolutePath, as a one-item list, to the
 * resource-handling use case taken from the factory on each call. The cast means any other command
 * type throws ClassCastException here. A failure from the use case is not rethrown; it is logged
 * only when a Timber tree is planted.
 */
package info.velnonor.eink.client.websocket.executors

import info.velnonor.eink.client.functional.onFailure
import info.velnonor.eink.client.usecase.UseCaseFactory
import info.velnonor.eink.client.websocket.WebSocketCommand
import info.velnonor.eink.client.websocket.WebSocketCommandExecutor
import info.velnonor.eink.client.websocket.commands.ScreenshotReady
import timber.log.Timber

class ScreenshotReadyExecutor(
    private val useCaseFactory: UseCaseFactory
) : WebSocketCommandExecutor {

    override suspend fun execute(webSocketCommand: WebSocketCommand) {
        (webSocketCommand as ScreenshotReady).run {
            if (Timber.treeCount > 0) {
                Timber.i("Screenshot ready: $absolutePath")
            }
            // Caches the image and sends it to the panel, like a content list from registration.
            useCaseFactory.getHandleResourcesUseCase().execute(listOf(absolutePath)).onFailure { failure ->
                if (Timber.treeCount > 0) {
                    Timber.e("Unable to show the ready screenshot: $failure")
                }
            }
        }
    }
}
