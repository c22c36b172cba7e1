/*
 * Sets the fragment's installed flag, with no other side effect.
 */
package info.velnonor.eink.client.ui.main

internal fun MainFragment.markInstalled() {
    isInstalled = true
}
