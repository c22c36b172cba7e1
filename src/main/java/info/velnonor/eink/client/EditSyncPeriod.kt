/*
 * Records the integer sync period under the "syncPeriod" key; no range check is applied here.
 */
package info.velnonor.eink.client

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.intPreferencesKey

internal suspend fun MutablePreferences.editSyncPeriod(period: Int) {
    this[intPreferencesKey("syncPeriod")] = period
}
