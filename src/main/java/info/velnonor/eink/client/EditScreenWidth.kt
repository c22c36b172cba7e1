/*
 * Stores the given screen width in DataStore preferences under the "screenWidth" key, replacing
 * any earlier value.
 */
package info.velnonor.eink.client

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.intPreferencesKey

internal suspend fun MutablePreferences.editScreenWidth(screenWidth: Int) {
    this[intPreferencesKey("screenWidth")] = screenWidth
}
