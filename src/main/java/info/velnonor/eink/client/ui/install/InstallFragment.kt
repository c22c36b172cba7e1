/*
 * Drives the install screen: it asks through Dexter for the dangerous permissions the manifest
 * declares, and once they are settled it moves on to the main screen if a device id and server url
 * are already stored. An install starts either from the view's install click or from a broadcast
 * OnAppConfig event, and both paths end in install. install checks the url format, calls the
 * server's hello endpoint, and only on a Right response stores the settings, initializes Retrofit
 * and navigates. The view listener and the event subscription live from onStart to onStop, while
 * the service bind and the permission check run on every onResume.
 */
package info.velnonor.eink.client.ui.install

import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.api.calls.CallFactory
import info.velnonor.eink.client.event.BroadcastEvent
import info.velnonor.eink.client.event.EventPublisher
import info.velnonor.eink.client.rest.RetrofitProvider
import info.velnonor.eink.client.service.EpdServiceConnector
import info.velnonor.eink.client.ui.ViewMvcFactory
import info.velnonor.eink.client.ui.install.config.AppConfig
import info.velnonor.eink.client.usecase.UseCaseFactory
import info.velnonor.eink.client.utils.empty
import info.velnonor.eink.client.utils.processRawUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import timber.log.Timber

class InstallFragment : Fragment(), InstallViewMvc.Listener, MultiplePermissionsListener {

    private val viewMvcFactory: ViewMvcFactory by inject()
    /**
     * Set in onCreateView; every later lifecycle callback uses it, so any access before
     * onCreateView throws.
     */
    lateinit var installViewMvc: InstallViewMvc

    private val callFactory: CallFactory by inject()
    private val preferences: IPreferences by inject()
    private val retrofitProvider: RetrofitProvider by inject()
    private val eventPublisher: EventPublisher by inject()
    private val useCaseFactory: UseCaseFactory by inject()
    private val epdServiceConnector: EpdServiceConnector by inject()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        installViewMvc = viewMvcFactory.getInstallViewMvc(container)
        return installViewMvc.rootView
    }

    override fun onStart() {
        super.onStart()
        installViewMvc.registerListener(this)
        eventPublisher.subscribe(BroadcastEvent::class.java, this::onBroadcastEvent)
    }

    override fun onResume() {
        super.onResume()
        epdServiceConnector.bind()
        // The stored url fills the field inside a coroutine, so lockUi and the permission check
        // below can run before the field is set.
        lifecycleScope.launch {
            installViewMvc.setServerUrl(preferences.getServerUrl())
        }
        // Stays locked until the permission report says everything is granted or not to be asked again.
        installViewMvc.lockUi()
        checkPermissions()
    }

    override fun onStop() {
        installViewMvc.unregisterListener(this)
        eventPublisher.unsubscribe(BroadcastEvent::class.java, this::onBroadcastEvent)
        super.onStop()
    }

    override fun onInstallClicked(serverUrl: String?) {
        // A null url from the view becomes String.empty and then goes through the same checks in
        // install.
        install(AppConfig(serverUrl = serverUrl ?: String.empty))
    }

    // Requests every dangerous permission declared in the manifest
    private fun checkPermissions() {
        context?.let { ctx ->
            val packageInfo = ctx.packageManager.getPackageInfo(
                ctx.packageName,
                PackageManager.GET_PERMISSIONS
            )
            // Keeps only permissions whose protectionLevel has the dangerous bit set, since only
            // those are requested at runtime; normal ones are granted at install time.
            val permissions = packageInfo.requestedPermissions.filter { permission ->
                (ctx.packageManager.getPermissionInfo(
                    permission,
                    0
                ).protectionLevel and PermissionInfo.PROTECTION_DANGEROUS) != 0
            }
            Dexter.withContext(ctx)
                .withPermissions(permissions)
                .withListener(this)
                .check()
        }
    }

    fun onBroadcastEvent(broadcastEvent: BroadcastEvent) {
        Timber.d("onBroadcastEvent install $broadcastEvent")
        // Every other event type is only logged.
        if (broadcastEvent is BroadcastEvent.OnAppConfig) {
            lifecycleScope.launch {
                // The immediate dispatcher runs onInstall at once when already on the main thread,
                // before the preference writes below.
                withContext(Dispatchers.Main.immediate) {
                    installViewMvc.onInstall()
                }
                // These settings are saved before install checks them, so a config that install
                // rejects still stays in preferences.
                preferences.setServerUrl(broadcastEvent.appConfig.serverUrl)
                preferences.setInstallRule(broadcastEvent.appConfig.installRuleKey ?: String.empty)
                install(broadcastEvent.appConfig)
            }
        }
    }

    private fun navigateToMain(): Job = lifecycleScope.launch {
        val deviceId = preferences.getDeviceId()
        // Navigation happens only when both the device id and the server url are non-empty;
        // otherwise the screen stays put.
        if (deviceId.isNotEmpty()) {
            val serverUrl = preferences.getServerUrl()
            if (serverUrl.isNotEmpty()) {
                val action = InstallFragmentDirections.actionInstallFragmentToMainFragment()
                findNavController().navigate(action)
            }
        }
    }

    private fun install(appConfig: AppConfig) {
        installViewMvc.lockUi()

        // The format check needs no network, so a bad url is rejected here and the locked UI is
        // released before the error is shown.
        if (appConfig.serverUrl.processRawUrl().isEmpty()) {
            installViewMvc.unlockUi()
            installViewMvc.showError("The server url is invalid!")
            return
        }

        lifecycleScope.launch {
            val helloServerCall =
                callFactory.getHelloServerCall().setServerUrl(appConfig.serverUrl)
            val response = helloServerCall.executeSignageApiCall()
            // Only a Right result counts as success; any other result unlocks the UI, shows the
            // error inline and runs the error use case.
            if (!response.isRight) {
                installViewMvc.unlockUi()
                installViewMvc.showError("The server url is not a valid server url!")
                useCaseFactory.getShowInstallErrorUseCase().execute(
                    "Invalid Server url!",
                    "Please enter a valid server url and try again!"
                )
                return@launch
            }
            preferences.setServerUrl(appConfig.serverUrl)
            preferences.setInstallRule(appConfig.installRuleKey ?: String.empty)
            // Retrofit gets the new url before navigating, so calls made from the main screen go
            // to this server.
            retrofitProvider.initialize(appConfig.serverUrl)
            val action =
                InstallFragmentDirections.actionInstallFragmentToMainFragment()
            findNavController().navigate(action)
            installViewMvc.unlockUi()
        }
    }

    override fun onPermissionsChecked(multiplePermissionsReport: MultiplePermissionsReport) {
        // A permanently denied permission is not asked for again: the system would refuse it at
        // once, without end. The install screen then goes on without it.
        val askAgain = multiplePermissionsReport.deniedPermissionResponses.filterNot { it.isPermanentlyDenied }
        // For example, with three permissions where one is granted, one is permanently denied and
        // one is denied, askAgain holds one permission. That permission is asked for again until
        // it is granted or permanently denied.
        if (multiplePermissionsReport.areAllPermissionsGranted() || askAgain.isEmpty()) {
            installViewMvc.unlockUi()
            navigateToMain()
        } else {
            // The re-request reports back through this same listener, so the check repeats for as
            // long as the user keeps denying without choosing never ask again.
            Dexter.withContext(context)
                .withPermissions(askAgain.map { it.permissionName })
                .withListener(this)
                .check()
        }
    }

    override fun onPermissionRationaleShouldBeShown(
        requests: MutableList<PermissionRequest>,
        token: PermissionToken
    ) {
        // Skips any rationale and goes straight on to the system permission dialog.
        token.continuePermissionRequest()
    }

}
