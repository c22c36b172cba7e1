/*
 * Drives the device client from an Android fragment. Lifecycle callbacks, button clicks, key
 * presses and broadcast wake-ups all lead to startClient, which launches startClientBody in
 * lifecycleScope. A run first makes sure the screen resolution and a device id exist, fetching the
 * resolution and installing if needed. It then gathers metrics, uploads logs and proof of display,
 * may update the app when the update cron window is open, and finally registers.
 * handleRegisterResult, handleRotateRules and handleCacheList apply a registration result, and
 * handleRegisterFailure either retries after 30 seconds or powers the device off until its next
 * wake-up.
 */
package info.velnonor.eink.client.ui.main

import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.model.time.ExecutionTime
import com.cronutils.parser.CronParser
import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.advancedconfiguration.AdvancedConfigurationHandler
import info.velnonor.eink.client.api.calls.RegisterCall.RegisterCallFailure
import info.velnonor.eink.client.api.dto.deviceinfo.DeviceInfo
import info.velnonor.eink.client.api.dto.deviceinfo.DeviceInfoCollector
import info.velnonor.eink.client.api.dto.deviceinfo.metrics.ScreenData
import info.velnonor.eink.client.event.BroadcastEvent
import info.velnonor.eink.client.event.BroadcastEvent.OnDeviceInfo
import info.velnonor.eink.client.event.BroadcastEvent.OnGetLog
import info.velnonor.eink.client.event.BroadcastEvent.OnWakeUp
import info.velnonor.eink.client.event.BroadcastEvent.SendImageFinishedEvent
import info.velnonor.eink.client.event.EventPublisher
import info.velnonor.eink.client.event.ServiceEvent
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Either.Right
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.onFailure
import info.velnonor.eink.client.functional.onSuccess
import info.velnonor.eink.client.rest.failure.ApiFailure
import info.velnonor.eink.client.service.EpdServiceConnector
import info.velnonor.eink.client.ui.ViewMvcFactory
import info.velnonor.eink.client.ui.main.MainViewMvc.Listener
import info.velnonor.eink.client.usecase.RegisterUseCase.RegisterResult
import info.velnonor.eink.client.usecase.UseCaseFactory
import info.velnonor.eink.client.utils.PanelInfo
import info.velnonor.eink.client.utils.empty
import info.velnonor.eink.client.utils.hash
import info.velnonor.eink.client.websocket.WebSocketConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import timber.log.Timber
import java.time.ZonedDateTime
import kotlin.time.Duration.Companion.seconds

/**
 * Implements the view's Listener so button clicks reach startClient, clearCache and clearScreen.
 * The view is built in onCreateView and must exist before onStart registers this listener.
 */
@Suppress("TooManyFunctions")
class MainFragment : Fragment(), Listener {
    companion object {
        /**
         * 60000 ms. isUpdateNeeded treats any moment within this distance of a cron firing, before
         * or after it, as due.
         */
        private const val ONE_MINUTE_IN_MILLIS = 1L * 60 * 1000
        /**
         * This hidden platform class is reached only through reflection in getOsProperty.
         */
        private const val SYSTEM_PROPERTIES_CLASS = "android.os.SystemProperties"
    }

    /**
     * All dependencies are resolved lazily through Koin on first access, so none is created until
     * a lifecycle callback or a run uses it.
     */
    private val viewMvcFactory: ViewMvcFactory by inject()

    internal val epdServiceConnector: EpdServiceConnector by inject()

    private val eventPublisher: EventPublisher by inject()
    internal val preferences: IPreferences by inject()
    internal val useCaseFactory: UseCaseFactory by inject()
    private val deviceInfoCollector: DeviceInfoCollector by inject()

    private val advancedConfigurationHandler: AdvancedConfigurationHandler by inject()

    internal val webSocketConnection: WebSocketConnection by inject()

    internal lateinit var mainViewMvc: MainViewMvc

    internal var isInstalled = false
    /**
     * fetchResolution's Sharp fallback sets this to true. While it is false, fetchResolution keeps
     * polling, so any other code that learns the resolution must set it to end that wait early.
     */
    internal var isResolutionKnown = false
    /**
     * This is filled only on Sharp devices. gatherDeviceInfo falls back to defaults while it is
     * null.
     */
    internal var panelInfo: PanelInfo? = null

    @Suppress("NestedBlockDepth")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Stored in a lateinit field, because onStart, onStop and the handlers all use the view;
        // it must be set before they run.
        mainViewMvc = viewMvcFactory.getMainViewMvc(container)
        return mainViewMvc.rootView
    }

    override fun onStart() {
        super.onStart()
        mainViewMvc.registerListener(this)
        // Bound function references are used here and again in onStop. In Kotlin, two bound
        // references to the same member on the same object compare equal.
        eventPublisher.subscribe(ServiceEvent::class.java, ::onServiceEvent)
        eventPublisher.subscribe(BroadcastEvent::class.java, ::onBroadcastEvent)
        eventPublisher.subscribe(
            UniversalKeyPressedEvent::class.java,
            ::onUniversalKeyPressedEvent
        )
    }

    override fun onResume() {
        super.onResume()
        // The service is bound before the launched work starts. loadLastPicture and startClient run as
        // separate coroutines in lifecycleScope.
        epdServiceConnector.bind()
        lifecycleScope.launch {
            loadLastPicture()
        }
        startClient()
    }

    override fun onStop() {
        mainViewMvc.unregisterListener(this)
        // Teardown mirrors onStart and onResume. Coroutines already launched in lifecycleScope are
        // not cancelled here and keep running until the lifecycle is destroyed.
        epdServiceConnector.unbind()
        eventPublisher.unsubscribe(ServiceEvent::class.java, ::onServiceEvent)
        eventPublisher.unsubscribe(BroadcastEvent::class.java, ::onBroadcastEvent)
        eventPublisher.unsubscribe(
            UniversalKeyPressedEvent::class.java,
            ::onUniversalKeyPressedEvent
        )
        super.onStop()
    }

    override fun onCheckButtonClicked() {
        startClient()
    }

    override fun onClearCacheButtonClicked() {
        lifecycleScope.launch {
            clearCache()
        }
    }

    override fun onClearImageButtonClicked() {
        lifecycleScope.launch {
            clearScreen()
        }
    }

    /**
     * Each of these wrappers moves its use case onto Dispatchers.IO and returns its Either.
     * startClientBody ignores the results, so a failed step does not stop the run.
     */
    internal suspend fun gatherProofOfDisplay(): Either<Failure, Unit> = withContext(Dispatchers.IO) {
        useCaseFactory.getGatherProofOfDisplayUseCase().execute()
    }

    internal suspend fun gatherMetrics(): Either<Failure, Unit> = withContext(Dispatchers.IO) {
        useCaseFactory.getGatherMetricsUseCase().execute()
    }

    internal suspend fun uploadLog(): Either<Failure, Unit> = withContext(Dispatchers.IO) {
        uploadLogBody()
    }

    internal suspend fun register(): Either<Failure, Unit> = withContext(Dispatchers.IO) {
        // RegisterRoutine receives this fragment and the IO coroutine scope, and its result
        // becomes this call's result.
        RegisterRoutine(this@MainFragment)(this)
    }

    internal suspend fun handleRegisterResult(
        registerResult: RegisterResult
    ): Either<Failure, RegisterResult> {
        // The device name is set on the main thread. Main.immediate runs at once, without
        // redispatching, when the caller is already there.
        registerResult.deviceName?.let {
            withContext(Dispatchers.Main.immediate) {
                mainViewMvc.setDeviceName(it)
            }
        }
        registerResult.timezone?.let {
            epdServiceConnector.executeServiceCall { service -> service.setTimeZone(it) }
        }
        registerResult.advancedConfiguration?.let {
            advancedConfigurationHandler.handleConfiguration(it)
        }
        // The unassigned screen is shown only when there is nothing to cache, the content URL
        // mentions unassigned.html and the server supplied a device name.
        if (registerResult.cacheList.any().not() &&
            !registerResult.contentUrl.isNullOrEmpty() &&
            registerResult.contentUrl.contains("unassigned.html") &&
            registerResult.deviceName.isNullOrEmpty().not()
        ) {
            if (Timber.treeCount > 0) {
                Timber.i("No content assigned showing unassigned screen")
            }
            useCaseFactory.getShowUnassignedUseCase().execute()
        }
        if (registerResult.cacheList.any().not() && registerResult.deviceName.isNullOrEmpty().not()) {
            // no cached content yet, connect to the server over websocket
            webSocketConnection.create(preferences.getServerUrl())
            webSocketConnection.connect(preferences.getDeviceId())
            // The keep-alive timer powers the device off once the configured threshold passes, so
            // the websocket stays open only that long.
            startWebSocketKeepAliveTimer()
        }
        // This always succeeds; none of the optional steps above report back.
        return Right(registerResult)
    }

    internal fun handleRotateRules(
        registerResult: RegisterResult
    ): Either<Failure, RegisterResult> {
        // Rotation needs both rules and a non-empty cache list. The use case receives hashes of
        // the cache entries, which name their cached files, so those files are not rotated.
        if (registerResult.rotateRules != null && registerResult.cacheList.any()) {
            useCaseFactory.getRotateCacheUseCase().execute(registerResult.cacheList.map { it.hash() }, registerResult.rotateRules)
        }

        return Right(registerResult)
    }

    /**
     * There are three outcomes. A non-empty cache list goes to the resources use case. An empty
     * list with a device name is left to the websocket path in handleRegisterResult. No name means
     * the device is unassigned, so it powers off until its next wake-up.
     */
    internal suspend fun handleCacheList(registerResult: RegisterResult): Either<Failure, Unit> =
        if (registerResult.cacheList.any()) {
            useCaseFactory.getHandleResourcesUseCase().execute(registerResult.cacheList)
        } else if (registerResult.deviceName.isNullOrEmpty().not()) {
            Right(Unit)
        } else {
            val nextWakeUpDelayInSeconds = preferences.getNextWakeUpDelayInSeconds()
            if (Timber.treeCount > 0) {
                Timber.i("Device not assigned yet, going to sleep for $nextWakeUpDelayInSeconds s")
            }
            epdServiceConnector.powerOff(nextWakeUpDelayInSeconds)
            Right(Unit)
        }

    internal suspend fun checkRequirements(): Boolean {
        return withContext(Dispatchers.IO) {
            // The resolution is fetched only while unknown, so once isResolutionKnown turns true
            // later runs skip this.
            if (!isResolutionKnown) {
                fetchResolution()
            }
            // An empty device id means the device is not installed yet; install is expected to
            // store one.
            if (preferences.getDeviceId().isEmpty()) {
                install()
            }
            // The id is read again after install, so the result is true only if an id now exists.
            preferences.getDeviceId().isNotEmpty()
        }
    }

    @Suppress("LongMethod")
    internal suspend fun install() {
        val installRule = preferences.getInstallRule()
        // A stored install rule takes precedence. Otherwise installation sends the collected
        // device info, which is why checkRequirements fetches the resolution first.
        if (installRule.isNotEmpty()) {
            useCaseFactory.getInstallByRuleUseCase().execute(installRule)
                .onSuccess { markInstalled() }
                .onFailure { reportRuleInstallFailure(it) }
        } else {
            useCaseFactory.getInstallUseCase()
                .execute(gatherDeviceInfo())
                .onSuccess { runInstall() }
                .onFailure { reportInstallFailure(it) }
        }
    }

    @Suppress("CyclomaticComplexMethod")
    internal suspend fun onInstallFailure(failure: Failure) {
        // Non-API failures are ignored: no error screen appears and the device does not power off.
        if (failure !is ApiFailure) {
            return
        }

        // Protocol and server errors share one message, and custom-response and unknown errors
        // share another.
        val (title, message) = when (failure) {
            is ApiFailure.CustomResponse -> Pair(
                "Unknown error!",
                "Please check the device/application settings and retry the installation"
            )
            is ApiFailure.NetworkError -> Pair(
                "Network error",
                "The device has no network connection! " +
                    "Please make sure the connection settings are correct, and try again"
            )
            is ApiFailure.ProtocolError -> Pair(
                "Server error!",
                "The server could not handle the device installation request, " +
                    "please try again later..."
            )
            is ApiFailure.ServerError -> Pair(
                "Server error!",
                "The server could not handle the device installation request, " +
                    "please try again later..."
            )
            ApiFailure.UnknownError -> Pair(
                "Unknown error!",
                "Please check the device/application settings and retry the installation"
            )
        }
        useCaseFactory.getShowInstallErrorUseCase().execute(title, message)

        if (Timber.treeCount > 0) {
            Timber.i("Going to sleep for 30 s ")
        }
        // The error stays on screen while the device powers off for 30 s.
        epdServiceConnector.powerOff(30)
    }

    internal suspend fun fetchResolution() {
        if (Timber.treeCount > 0) {
            Timber.d("Fetching device info!")
        }
        // Asks the display service for its info, then polls isResolutionKnown once a second up to
        // 30 times, so a reply that never comes costs about 30 seconds.
        queryEpdInfo()

        for (i in 0..29) {
            if (isResolutionKnown) {
                break
            }
            if (Timber.treeCount > 0) {
                Timber.d("Waiting for device info...")
            }

            delay(1000)
        }

        if (isResolutionKnown) {
            return
        }

        // Without a reply, only Sharp devices get a fallback. On any other device the resolution
        // stays unknown, and the next checkRequirements call tries again.
        if (isSharpDevice().not()) {
            return
        }

        panelInfo = getSharpPanelInfo()

        // Sharp specific
        val width = if (Build.MODEL == "EP-C131") 1600 else 3200
        val height = if (Build.MODEL == "EP-C131") 1200 else 1800

        preferences.setScreenWidth(width)
        preferences.setScreenHeight(height)
        isResolutionKnown = true
    }

    private suspend fun handleSettings() {
        withContext(Dispatchers.IO) {
            // A missing or blank stored zone is skipped, so no service call is made.
            preferences.getTimeZone()?.takeIf { it.isNotEmpty() }?.let { zone ->
                epdServiceConnector.executeServiceCall { service -> service.setTimeZone(zone) }
            }
        }
    }

    internal fun onUniversalKeyPressedEvent(event: UniversalKeyPressedEvent) {
        startClient()
    }

    internal fun onServiceEvent(event: ServiceEvent) {
        when (event) {
            ServiceEvent.ServiceConnected -> {
                lifecycleScope.launch {
                    handleSettings()
                }
            }
            ServiceEvent.ServiceDisconnected -> {
            }
        }
    }

    internal fun onBroadcastEvent(broadcastEvent: BroadcastEvent) {
        if (Timber.treeCount > 0) {
            Timber.d("onBroadcastEvent $broadcastEvent")
        }

        when (broadcastEvent) {
            is OnDeviceInfo -> {
                lifecycleScope.launch {
                    handleDeviceInfo(broadcastEvent)
                }
            }
            is SendImageFinishedEvent -> {
                lifecycleScope.launch {
                    handleSendImageFinished(broadcastEvent)
                }
            }
            // Wake-ups start a new run without waiting for any earlier one.
            OnWakeUp -> {
                startClient()
            }
            OnGetLog -> {
                sendLogToToolbox()
            }
            else -> {}
        }
    }

    private fun sendLogToToolbox() {
        lifecycleScope.launch {
            // Runs in lifecycleScope; the routine receives this fragment and the launched scope.
            SendLogToToolboxRoutine(this@MainFragment)(this)
        }
    }

    internal suspend fun gatherDeviceInfo(): DeviceInfo {
        // Base info comes from the collector, and the fields below overwrite it with the stored
        // resolution and panel data.
        val deviceInfo = deviceInfoCollector.collectBaseInfo()
        deviceInfo.general?.let {
            // The resolution is formatted as WIDTHxHEIGHT, for example 1600x1200 for the EP-C131
            // fallback.
            it.nativeResolution =
                "${preferences.getScreenWidth()}x${preferences.getScreenHeight()}"
            it.firmwareVersion =
                "${panelInfo?.firmware ?: String.empty} ${panelInfo?.serviceVersion ?: String.empty}"
            it.hostname = panelInfo?.panelName
            it.serialNumber = panelInfo?.serialNumber
        }
        deviceInfo.metrics?.let {
            // The screens list is replaced by a single entry named after the panel, or Eink
            // Display when no panel is known.
            it.screensList =
                listOf(
                    ScreenData(
                        panelInfo?.panelName ?: "Eink Display", "${preferences.getScreenWidth()}x${preferences.getScreenHeight()}",
                        1f, true
                    )
                )
        }

        return deviceInfo
    }

    @Suppress("LongMethod")
    internal suspend fun handleRegisterFailure(failure: Failure) {
        // Retryable failures wait 30 s inside the current coroutine and then start a fresh run.
        // Failed and unrecognised failures power the device off until its next wake-up instead.
        if (failure is RegisterCallFailure.FailedWaitNeeded) {
            if (Timber.treeCount > 0) {
                Timber.w("Register failed! Going to sleep for 30 s ($failure)")
            }
            delay(30.seconds.inWholeMilliseconds)
            startClient()
        } else if (failure is RegisterCallFailure.RateLimiterWaitNeeded) {
            if (Timber.treeCount > 0) {
                Timber.w("Too many request obtained by the server! Going to sleep for 60 s ($failure)")
            }
            delay(30.seconds.inWholeMilliseconds)
            startClient()
        } else if (failure is RegisterCallFailure.InstallNeeded) {
            if (Timber.treeCount > 0) {
                Timber.w("Device not found on server! Reinstalling in 30 seconds...")
            }
            // Clearing the device id makes checkRequirements install again on the retried run.
            preferences.setDeviceId(String.empty)
            delay(30.seconds.inWholeMilliseconds)
            startClient()
        } else if (failure is RegisterCallFailure.Failed) {
            if (Timber.treeCount > 0) {
                Timber.e("Register process failed!")
            }
            val nextWakeUpDelayInSeconds = preferences.getNextWakeUpDelayInSeconds()
            if (Timber.treeCount > 0) {
                Timber.e("Going to sleep for $nextWakeUpDelayInSeconds s ($failure)")
            }
            epdServiceConnector.powerOff(nextWakeUpDelayInSeconds)
        } else if (failure is Failure.NotRegistered) {
            if (Timber.treeCount > 0) {
                Timber.w("Device is not registered! Retrying in 30 seconds...")
            }
            delay(30.seconds.inWholeMilliseconds)
            startClient()
        } else if (failure is Failure.NetworkConnection) {
            if (Timber.treeCount > 0) {
                Timber.w("Network is not available! Retrying in 30 seconds...")
            }
            delay(30.seconds.inWholeMilliseconds)
            startClient()
        } else {
            val nextWakeUpDelayInSeconds = preferences.getNextWakeUpDelayInSeconds()
            if (Timber.treeCount > 0) {
                Timber.e("Unknown Registration error! Going to sleep for $nextWakeUpDelayInSeconds s ($failure)")
            }
            epdServiceConnector.powerOff(nextWakeUpDelayInSeconds)
        }
    }

    /**
     * Each call launches an independent run in lifecycleScope. Nothing here cancels or waits for
     * an earlier run, and the callers shown ignore the returned Job.
     */
    private fun startClient(): Job {
        return lifecycleScope.launch {
            startClientBody()
        }
    }

    internal suspend fun isUpdateNeeded(): Boolean {
        val cronExpression = preferences.getUpdateCron()

        // With no cron, or below API 26 where java.time is unavailable, every run checks for an
        // update.
        if (cronExpression.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true
        }

        return runCatching {
            val cronDefinition =
                CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ)
            // the stored expression is padded to a full Quartz expression
            val cron = CronParser(cronDefinition).parse("* $cronExpression *")
            val now = ZonedDateTime.now()
            // Optional.get throws when the cron has no next or previous execution, and that
            // exception lands in getOrElse.
            val until = ExecutionTime.forCron(cron).timeToNextExecution(now).get().toMillis()
            val from = ExecutionTime.forCron(cron).timeFromLastExecution(now).get().toMillis()

            // True within one minute on either side of a firing. Example: if the next execution is
            // at 03:00:00 and now is 02:59:30, until is 30000 ms, which is below 60000.
            until < ONE_MINUTE_IN_MILLIS || from < ONE_MINUTE_IN_MILLIS
        }.getOrElse {
            if (Timber.treeCount > 0) {
                Timber.e(it, "Invalid cron expression!")
            }
            false
        }
    }

    internal fun isSharpDevice(): Boolean {
        // The exact, case-sensitive string Sharp is required.
        return Build.MANUFACTURER == "Sharp"
    }

    private fun getSharpPanelInfo(): PanelInfo {
        // Both vendor properties are read by reflection, and any unreadable one becomes
        // String.empty.
        return PanelInfo("Sharp", getOsProperty("persist.vendor.epd_info") ?: String.empty, getOsProperty("ro.serialno") ?: String.empty, String.empty)
    }

    internal fun getOsProperty(key: String, fallback: String? = null): String? {
        var retVal = fallback
        // Any reflection failure, including a missing class or method, is swallowed and the
        // fallback is returned. A null result also keeps the fallback.
        try {
            val classType = Class.forName(SYSTEM_PROPERTIES_CLASS)
            val method = classType.getMethod("get", String::class.java)
            val result = method.invoke(null, key) as String?
            if (result != null) {
                retVal = result
            }
        } catch (_: Exception) {
        }
        return retVal
    }

    private fun startWebSocketKeepAliveTimer() {
        lifecycleScope.launch {
            // Runs in lifecycleScope, so destroying the fragment cancels the timer before it can
            // power off.
            keepAliveTimerBody()
        }
    }

    /**
     * A marker event type. onStart subscribes to it, and every delivery starts a client run.
     */
    object UniversalKeyPressedEvent

    internal fun setLastLoadedImageView(filePath: String) {
        // decodeFile yields null for unreadable files and runCatching absorbs exceptions, so a
        // missing or bad image leaves the view unchanged.
        val bitmap = runCatching {
            BitmapFactory.decodeFile(filePath)
        }.getOrNull()

        if (bitmap != null) {
            mainViewMvc.setLastLoadedImage(bitmap)
        }
    }

    private suspend fun startClientBody()
    {
        val name = preferences.getDeviceName()
        // The stored name is shown before any network work, so the screen is labelled even if
        // later steps fail.
        if (name.isNotEmpty())
            mainViewMvc.setDeviceName(name)

        // The return value is not checked; the run continues to metrics, logs and registration
        // even when no device id exists.
        checkRequirements()
        gatherMetrics()
        uploadLog()
        gatherProofOfDisplay()

        if (isUpdateNeeded())
        {
            // The update check runs before register. Only a result of exactly true ends the run,
            // so a false or failed update falls through to registration.
            val result = useCaseFactory.getUpdateAppUseCase().execute()
            // A successful update takes over; registration is skipped
            if (result.rightOrNull == true) return
        }

        register()
    }

    private suspend fun keepAliveTimerBody()
    {
        // Waits for the configured threshold. A cancellation during the wait prevents the
        // power-off below.
        val timerDuration = preferences.getKeepAliveThreshold()
        delay(timerDuration)
        currentCoroutineContext().ensureActive()

        // The websocket is torn down before the device powers off until its next scheduled
        // wake-up.
        webSocketConnection.destroy()
        val wakeupDelay = preferences.getNextWakeUpDelayInSeconds()
        if (Timber.treeCount > 0) Timber.i("Websocket keep alive timer expired going to sleep for $wakeupDelay s")
        epdServiceConnector.powerOff(wakeupDelay)
    }

    private suspend fun uploadLogBody(): Either<Failure, Unit>
    {
        if (Timber.treeCount > 0) Timber.d("Uploading device logs")
        // Called from uploadLog, which has already switched to Dispatchers.IO.
        return useCaseFactory.getUploadLogUseCase().execute()
    }
}
