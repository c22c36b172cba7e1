/*
 * Writes the boolean into DataStore preferences under "screenshotModeEnabled", overwriting
 * whatever that key held before.
 */
package info.velnonor.eink.client

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal suspend fun MutablePreferences.editScreenshotModeEnabled(value: Boolean) {
    this[booleanPreferencesKey("screenshotModeEnabled")] = value
}
