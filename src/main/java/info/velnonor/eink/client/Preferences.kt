/*
 * Stores the device's settings in a Jetpack preferences DataStore, one typed key per setting, and
 * works out how many seconds to wait before the next wake-up. Each getter takes the first snapshot
 * of the store's data flow and falls back to a default chosen per setting when no snapshot arrives
 * or the key is absent. Each setter changes one key in its own edit transaction. The wake-up delay
 * combines two stored cron strings with a stored period in milliseconds, using a private helper
 * that turns a cron string into seconds until its next firing.
 */
package info.velnonor.eink.client

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.model.time.ExecutionTime
import com.cronutils.parser.CronParser
import info.velnonor.eink.client.utils.empty
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.firstOrNull
import timber.log.Timber

class Preferences(private val context: Context) : IPreferences {

    /**
     * All keys below live in this single named store file, which the delegate creates on first
     * access.
     */
    private val Context.dataStore: DataStore<androidx.datastore.preferences.core.Preferences> by preferencesDataStore(
        "VelnonorEinkPreferences"
    )

    /**
     * The quoted names are the identifiers written to disk, so renaming one leaves the old value
     * unreadable. Each key's type must also match the type that was written.
     */
    companion object {
        private val DEVICE_ID = stringPreferencesKey("deviceId")
        private val DEVICE_NAME = stringPreferencesKey("deviceName")
        private val ACTIVATION_CODE = stringPreferencesKey("activationCode")
        private val LAST_LOADED_PICTURE = stringPreferencesKey("lastLoadedPicture")
        private val SCREEN_WIDTH = intPreferencesKey("screenWidth")
        private val SCREEN_HEIGHT = intPreferencesKey("screenHeight")
        private val SERVER_URL = stringPreferencesKey("serverUrl")
        private val PREVIEW_CREATION_ENABLED = booleanPreferencesKey("previewCreationEnabled")
        private val ENABLED_LEDS = booleanPreferencesKey("enabledLeds")
        private val LAST_PROOF_OF_DISPLAY_REPORTING_TIME =
            longPreferencesKey("lastProofOfDisplayReportingTime")
        private val SHOW_SCREEN_NAME = booleanPreferencesKey("showScreenName")
        private val CONTENT_ID = stringPreferencesKey("contentId")
        private val ROTATION = intPreferencesKey("rotation")
        private val SYNC_PERIOD = intPreferencesKey("syncPeriod")
        private val SYNC_CRON = stringPreferencesKey("syncCron")
        private val UPDATE_CRON = stringPreferencesKey("updateCron")
        private val TIME_ZONE = stringPreferencesKey("timeZone")
        private val INSTALL_RULE = stringPreferencesKey("installRule")
        private val SCREENSHOT_MODE_ENABLED = booleanPreferencesKey("screenshotModeEnabled")
        private val KEEP_ALIVE_THRESHOLD = longPreferencesKey("keepAliveThreshold")
    }

    /**
     * Returns the empty string both when the id was never set and when the flow completes without
     * emitting.
     */
    override suspend fun getDeviceId(): String {
        return context.dataStore.data.firstOrNull()?.get(DEVICE_ID) ?: String.empty
    }

    override suspend fun setDeviceId(deviceId: String) {
        // The edit block runs as one transaction, and the call suspends until the change is
        // persisted.
        context.dataStore.edit {
            it[DEVICE_ID] = deviceId
        }
    }

    override suspend fun getDeviceName(): String {
        return context.dataStore.data.firstOrNull()?.get(DEVICE_NAME) ?: String.empty
    }

    override suspend fun setDeviceName(deviceName: String) {
        context.dataStore.edit {
            it[DEVICE_NAME] = deviceName
        }
    }

    override suspend fun getActivationCode(): String {
        return context.dataStore.data.firstOrNull()?.get(ACTIVATION_CODE) ?: String.empty
    }

    override suspend fun setActivationCode(activationCode: String) {
        context.dataStore.edit {
            it[ACTIVATION_CODE] = activationCode
        }
    }

    override suspend fun getLastLoadedPicture(): String {
        return context.dataStore.data.firstOrNull()?.get(LAST_LOADED_PICTURE) ?: String.empty
    }

    override suspend fun setLastLoadedPicture(lastLoadedPicture: String) {
        context.dataStore.edit {
            it[LAST_LOADED_PICTURE] = lastLoadedPicture
        }
    }

    /**
     * -1 marks a width that has not been stored yet; the height getter below follows the same
     * rule.
     */
    override suspend fun getScreenWidth(): Int {
        return context.dataStore.data.firstOrNull()?.get(SCREEN_WIDTH) ?: -1
    }

    override suspend fun setScreenWidth(screenWidth: Int) {
        context.dataStore.edit {
            it[SCREEN_WIDTH] = screenWidth
        }
    }

    override suspend fun getScreenHeight(): Int {
        return context.dataStore.data.firstOrNull()?.get(SCREEN_HEIGHT) ?: -1
    }

    override suspend fun setScreenHeight(screenHeight: Int) {
        context.dataStore.edit {
            it[SCREEN_HEIGHT] = screenHeight
        }
    }

    override suspend fun getServerUrl(): String {
        return context.dataStore.data.firstOrNull()?.get(SERVER_URL) ?: String.empty
    }

    override suspend fun setServerUrl(serverUrl: String) {
        context.dataStore.edit {
            it[SERVER_URL] = serverUrl
        }
    }

    /**
     * Unset boolean defaults differ: preview creation, LEDs and screenshot mode default to true,
     * while showing the screen name defaults to false.
     */
    override suspend fun getPreviewCreationEnabled(): Boolean {
        return context.dataStore.data.firstOrNull()?.get(PREVIEW_CREATION_ENABLED) ?: true
    }

    override suspend fun setPreviewCreationEnabled(enabled: Boolean) {
        context.dataStore.edit {
            it[PREVIEW_CREATION_ENABLED] = enabled
        }
    }

    override suspend fun getEnabledLeds(): Boolean {
        return context.dataStore.data.firstOrNull()?.get(ENABLED_LEDS) ?: true
    }

    override suspend fun setEnabledLeds(enabled: Boolean) {
        context.dataStore.edit {
            it[ENABLED_LEDS] = enabled
        }
    }

    /**
     * -1L means no reporting time has been stored yet.
     */
    override suspend fun getLastProofOfDisplayReportingTime(): Long {
        return context.dataStore.data.firstOrNull()?.get(LAST_PROOF_OF_DISPLAY_REPORTING_TIME)
            ?: -1L
    }

    override suspend fun setLastProofOfDisplayReportingTime(value: Long) {
        context.dataStore.edit {
            it[LAST_PROOF_OF_DISPLAY_REPORTING_TIME] = value
        }
    }

    override suspend fun getShowScreenName(): Boolean {
        return context.dataStore.data.firstOrNull()?.get(SHOW_SCREEN_NAME) ?: false
    }

    override suspend fun setShowScreenName(value: Boolean) {
        context.dataStore.edit {
            it[SHOW_SCREEN_NAME] = value
        }
    }

    override suspend fun getContentId(): String {
        return context.dataStore.data.firstOrNull()?.get(CONTENT_ID) ?: String.empty
    }

    override suspend fun setContentId(value: String) {
        context.dataStore.edit {
            it[CONTENT_ID] = value
        }
    }

    /**
     * An unset rotation reads as 0.
     */
    override suspend fun getRotation(): Int {
        return context.dataStore.data.firstOrNull()?.get(ROTATION) ?: 0
    }

    override suspend fun setRotation(value: Int) {
        context.dataStore.edit {
            it[ROTATION] = value
        }
    }

    /**
     * The period is stored in milliseconds, because getNextWakeUpDelayInSeconds divides it by
     * 1000. In this class it is read only there.
     */
    override suspend fun setSyncPeriod(period: Int) {
        context.dataStore.edit {
            it[SYNC_PERIOD] = period
        }
    }

    /**
     * This cron string is read only by getNextWakeUpDelayInSeconds, which wraps it into a Quartz
     * expression.
     */
    override suspend fun setSynchronizationCron(value: String) {
        context.dataStore.edit {
            it[SYNC_CRON] = value
        }
    }

    override suspend fun getUpdateCron(): String {
        return context.dataStore.data.firstOrNull()?.get(UPDATE_CRON) ?: String.empty
    }

    override suspend fun setUpdateCron(value: String) {
        context.dataStore.edit {
            it[UPDATE_CRON] = value
        }
    }

    /**
     * Falls back to the sync period when neither cron is set. Otherwise it returns the earlier of
     * the two usable cron delays, or the period if neither cron parses. Each read takes a separate
     * snapshot, so a write in between can mix old and new values.
     */
    override suspend fun getNextWakeUpDelayInSeconds(): Int {
        val syncCron = context.dataStore.data.firstOrNull()?.get(SYNC_CRON) ?: String.empty
        val updateCron = getUpdateCron()
        // The default of 120_000 ms becomes 120 seconds after the division below.
        val syncPeriod = context.dataStore.data.firstOrNull()?.get(SYNC_PERIOD) ?: 120_000

        // For example, with both crons empty and a stored period of 300_000, the result is 300.
        if (syncCron.isEmpty() && updateCron.isEmpty()) {
            return (syncPeriod / 1000 /* from ms to sec */)
        }

        // Each delay is -1 when its cron is empty, unparseable or has no next execution. Otherwise
        // it is at least 60.
        val syncNextWakeUpDelay = parseCronAndGetNextExecutionTimeInSeconds(syncCron)
        val updateNextWakeUpDelay = parseCronAndGetNextExecutionTimeInSeconds(updateCron)

        // For example, a sync delay of 300 and an update delay of 90 give 90. A sync delay of 300
        // with an update delay of -1 gives 300. If both are -1, the result is the period in
        // seconds.
        return when {
            updateNextWakeUpDelay == -1 && syncNextWakeUpDelay >= 0 -> syncNextWakeUpDelay  // use synchronization cron if update is disabled
            syncNextWakeUpDelay == -1 && updateNextWakeUpDelay >= 0 -> updateNextWakeUpDelay  // use update cron if sync is disabled
            updateNextWakeUpDelay >= 0 && syncNextWakeUpDelay >= 0 -> minOf(
                updateNextWakeUpDelay,
                syncNextWakeUpDelay
            )
            else -> (syncPeriod / 1000 /* from ms to sec */)
        }
    }

    override suspend fun getTimeZone(): String {
        return context.dataStore.data.firstOrNull()?.get(TIME_ZONE) ?: String.empty
    }

    override suspend fun setTimeZone(value: String) {
        context.dataStore.edit {
            it[TIME_ZONE] = value
        }
    }

    override suspend fun getInstallRule(): String {
        return context.dataStore.data.firstOrNull()?.get(INSTALL_RULE) ?: String.empty
    }

    override suspend fun setInstallRule(value: String) {
        context.dataStore.edit {
            it[INSTALL_RULE] = value
        }
    }

    override suspend fun getScreenshotModeEnabled(): Boolean {
        return context.dataStore.data.firstOrNull()?.get(SCREENSHOT_MODE_ENABLED) ?: true
    }

    override suspend fun setScreenshotModeEnabled(value: Boolean) {
        context.dataStore.edit {
            it[SCREENSHOT_MODE_ENABLED] = value
        }
    }

    /**
     * An unset threshold reads as 300_000L.
     */
    override suspend fun getKeepAliveThreshold(): Long {
        return context.dataStore.data.firstOrNull()?.get(KEEP_ALIVE_THRESHOLD) ?: 300_000L
    }

    override suspend fun setKeepAliveThreshold(value: Long) {
        context.dataStore.edit {
            it[KEEP_ALIVE_THRESHOLD] = value
        }
    }

    /**
     * Returns -1 for an empty or unusable cron. Otherwise it returns whole seconds until the next
     * execution, measured from the current time in the system default zone.
     */
    private fun parseCronAndGetNextExecutionTimeInSeconds(cron: String): Int {
        return if (cron.isEmpty()) {
            -1
        } else {
            try {
                // The definition and parser are rebuilt on every call.
                val quartzCronDefinition = CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ)
                val quartzCronParser = CronParser(quartzCronDefinition)
                // A Quartz expression starts with a seconds field and may end with a year field,
                // so the added leading and trailing "*" fill those fields. The stored string must
                // therefore supply the minutes through day-of-week fields.
                val quartzCron = quartzCronParser.parse("* $cron *")

                // timeToNextExecution returns an Optional, and get() throws when no next execution
                // exists, which the catch turns into -1. Converting milliseconds to seconds
                // truncates, and short delays are raised to 60. For example, 25 000 ms becomes 60,
                // and 3 661 900 ms becomes 3661.
                ExecutionTime.forCron(quartzCron).timeToNextExecution(ZonedDateTime.now()).get()
                    .toMillis().div(1000).toInt().coerceAtLeast(60 /* but not less than 60 sec */)
            } catch (e: Throwable) {
                // The error is logged only when at least one Timber tree is planted.
                if (Timber.treeCount > 0) {
                    Timber.e(e, "Invalid cron expression")
                }
                -1
            }
        }
    }
}
