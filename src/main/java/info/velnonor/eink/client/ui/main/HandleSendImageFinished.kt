/*
 * Handles a finished image send. On success it saves the image path, shows that image and, if
 * enabled, builds a preview. In both cases it then powers the display off for the configured
 * wake-up delay.
 */
package info.velnonor.eink.client.ui.main

import info.velnonor.eink.client.event.BroadcastEvent
import timber.log.Timber

internal suspend fun MainFragment.handleSendImageFinished(broadcastEvent: BroadcastEvent) {
    // This cast is unchecked, so any other BroadcastEvent subtype throws ClassCastException here.
    broadcastEvent as BroadcastEvent.SendImageFinishedEvent

    // A result of 0 means the image was shown successfully
    if (broadcastEvent.result != 0) {
        Timber.e("Unable to show image! (errorCode: ${broadcastEvent.result})")
    } else {
        // The path is saved before the view is updated, so loadLastPicture later restores the same
        // image.
        broadcastEvent.imagePath.also { imagePath ->
            preferences.setLastLoadedPicture(imagePath)
            setLastLoadedImageView(imagePath)
        }

        if (preferences.getPreviewCreationEnabled()) {
            Timber.w("Creating preview")
            useCaseFactory.getPreviewUseCase().execute()
        }
    }

    // This runs after both branches, so a failed send still puts the device to sleep.
    preferences.getNextWakeUpDelayInSeconds().also { nextWakeUpDelay ->
        Timber.i("Going to sleep for $nextWakeUpDelay s")
        epdServiceConnector.powerOff(nextWakeUpDelay)
    }
}
