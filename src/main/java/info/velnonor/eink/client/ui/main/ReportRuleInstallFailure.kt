/*
 * Works like the plain install-failure report, but with rule-specific warning text; it also ends
 * in onInstallFailure.
 */
package info.velnonor.eink.client.ui.main

import info.velnonor.eink.client.functional.Failure
import timber.log.Timber

internal suspend fun MainFragment.reportRuleInstallFailure(failure: Failure) {
    if (Timber.treeCount > 0) {
        Timber.w(null as Throwable?, "Unable to install device by rule! ($failure)")
    }
    onInstallFailure(failure)
}
