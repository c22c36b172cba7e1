/*
 * Declares suspending getters and setters for the client's settings: schedule strings, activation
 * and server details, device identity, screen geometry and rotation, feature flags, timestamps and
 * thresholds. Since every member is suspend, each call must come from a coroutine. Most settings
 * come as a get/set pair, but a few are one-way.
 */
package info.velnonor.eink.client

interface IPreferences {
    /**
     * Write-only here: no matching getter is declared. setSyncPeriod below is also write-only.
     */
    suspend fun setSynchronizationCron(value: String)

    suspend fun getUpdateCron(): String
    suspend fun setUpdateCron(value: String)

    suspend fun getActivationCode(): String
    suspend fun setActivationCode(activationCode: String)

    suspend fun getInstallRule(): String
    suspend fun setInstallRule(value: String)

    suspend fun getServerUrl(): String
    suspend fun setServerUrl(serverUrl: String)

    suspend fun getContentId(): String
    suspend fun setContentId(value: String)

    suspend fun getDeviceId(): String
    suspend fun setDeviceId(deviceId: String)

    suspend fun getDeviceName(): String
    suspend fun setDeviceName(deviceName: String)

    suspend fun getLastProofOfDisplayReportingTime(): Long
    suspend fun setLastProofOfDisplayReportingTime(value: Long)

    suspend fun getScreenshotModeEnabled(): Boolean
    suspend fun setScreenshotModeEnabled(value: Boolean)

    suspend fun getRotation(): Int
    suspend fun setRotation(value: Int)

    suspend fun getScreenWidth(): Int
    suspend fun setScreenWidth(screenWidth: Int)

    suspend fun getScreenHeight(): Int
    suspend fun setScreenHeight(screenHeight: Int)

    suspend fun getEnabledLeds(): Boolean
    suspend fun setEnabledLeds(enabled: Boolean)

    suspend fun getPreviewCreationEnabled(): Boolean
    suspend fun setPreviewCreationEnabled(enabled: Boolean)

    suspend fun getShowScreenName(): Boolean
    suspend fun setShowScreenName(value: Boolean)

    suspend fun setSyncPeriod(period: Int)

    /**
     * Read-only: no setter is declared, so the value comes entirely from the implementation.
     */
    suspend fun getNextWakeUpDelayInSeconds(): Int

    /**
     * The only nullable getter, so callers must handle a missing time zone even though the setter
     * takes a non-null value.
     */
    suspend fun getTimeZone(): String?
    suspend fun setTimeZone(value: String)

    suspend fun getLastLoadedPicture(): String
    suspend fun setLastLoadedPicture(lastLoadedPicture: String)

    suspend fun getKeepAliveThreshold(): Long
    suspend fun setKeepAliveThreshold(value: Long)
}
