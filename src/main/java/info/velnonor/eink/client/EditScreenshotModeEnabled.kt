package info.velnonor.eink.client

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

/**
 * Key name and Boolean type must match wherever this flag is read.
 */
internal suspend fun MutablePreferences.editScreenshotModeEnabled(value: Boolean) {
    this[PreferencesKeys.booleanKey("screenshotModeEnabled")] = value
}
