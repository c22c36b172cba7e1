/*
 * Stores the given cron string under the key "syncCron", so readers must look it up by that key.
 */
package info.velnonor.eink.client

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal suspend fun MutablePreferences.editSynchronizationCron(value: String) {
    this[stringPreferencesKey("syncCron")] = value
}
