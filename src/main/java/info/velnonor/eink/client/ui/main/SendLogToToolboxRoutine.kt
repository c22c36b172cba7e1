/*
 * Has the use case factory send log files to Toolbox, with a notice logged first.
 */
package info.velnonor.eink.client.ui.main

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal class SendLogToToolboxRoutine(private val fragment: MainFragment) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The notice is skipped when no Timber tree is planted.
        if (Timber.treeCount > 0) {
            Timber.i("Sending log files to Toolbox...")
        }
        fragment.useCaseFactory.getSendLogToToolboxUseCase().execute()
    }
}
