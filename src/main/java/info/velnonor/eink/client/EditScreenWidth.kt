package info.velnonor.eink.client

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

/**
 * Stores the width unchecked, so zero or negative values are kept as given.
 */
internal suspend fun MutablePreferences.editScreenWidth(screenWidth: Int) {
    this[PreferencesKeys.intKey("screenWidth")] = screenWidth
}
