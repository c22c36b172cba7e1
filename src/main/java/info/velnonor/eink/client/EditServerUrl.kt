/*
 * Saves the server URL string unchanged under the "serverUrl" preferences key, with no format
 * check here.
 */
package info.velnonor.eink.client

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal suspend fun MutablePreferences.editServerUrl(serverUrl: String) {
    this[stringPreferencesKey("serverUrl")] = serverUrl
}
