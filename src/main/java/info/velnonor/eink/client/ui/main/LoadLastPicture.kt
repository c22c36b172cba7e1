/*
 * Restores the image view from the path saved after the last successful send.
 */
package info.velnonor.eink.client.ui.main

internal suspend fun MainFragment.loadLastPicture() {
    setLastLoadedImageView(preferences.getLastLoadedPicture());
}
