/*
 * Sets the boolean stored under "showScreenName" in the mutable preferences, replacing any value
 * already there.
 */
package info.velnonor.eink.client

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal suspend fun MutablePreferences.editShowScreenName(value: Boolean) {
    this[booleanPreferencesKey("showScreenName")] = value
}
