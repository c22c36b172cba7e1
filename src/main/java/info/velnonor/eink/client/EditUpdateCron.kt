/*
 * Writes the given cron text under the "updateCron" preferences key, replacing any earlier stored
 * value.
 */
package info.velnonor.eink.client

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal suspend fun MutablePreferences.editUpdateCron(value: String) {
    this[stringPreferencesKey("updateCron")] = value
}
