/*
 * Puts the given time zone string under "timeZone" in the preferences without parsing or checking
 * it.
 */
package info.velnonor.eink.client

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal suspend fun MutablePreferences.editTimeZone(value: String) {
    this[stringPreferencesKey("timeZone")] = value
}
