/*
 * Logs a warning only when a Timber tree is planted, then hands the failure to onInstallFailure.
 */
package info.velnonor.eink.client.ui.main

import info.velnonor.eink.client.functional.Failure
import timber.log.Timber

internal suspend fun MainFragment.reportInstallFailure(failure: Failure) {
    if (Timber.treeCount > 0) {
        Timber.w(null as Throwable?, "Unable to install device! ($failure)")
    }
    onInstallFailure(failure)
}
