/*
 * Builds every use case from one set of dependencies given to its constructor, so callers never
 * construct use cases themselves. Each getter returns a new instance on every call. Use cases that
 * depend on other use cases get a freshly built inner use case from the matching getter, so no
 * returned use cases share an inner instance. The context, call factory, cache, preferences, EPD
 * service connector and metric sampler provider are the only objects shared among the use cases.
 */
package info.velnonor.eink.client.usecase

import android.content.Context
import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.api.calls.CallFactory
import info.velnonor.eink.client.cache.ICache
import info.velnonor.eink.client.metric.MetricSamplerFunctionProvider
import info.velnonor.eink.client.service.EpdServiceConnector

/**
 * Hides the instances of the use cases from the clients.
 */
class UseCaseFactory(
    private val context: Context,
    private val callFactory: CallFactory,
    private val cache: ICache,
    private val preferences: IPreferences,
    private val epdServiceConnector: EpdServiceConnector,
    private val metricSamplerFunctionProvider: MetricSamplerFunctionProvider
) {

    fun getInstallUseCase(): InstallUseCase {
        return InstallUseCase(context, callFactory, preferences)
    }

    fun getInstallByRuleUseCase(): InstallByRuleUseCase {
        return InstallByRuleUseCase(callFactory, preferences)
    }

    fun getRefreshImageUseCase(): RefreshImageUseCase {
        return RefreshImageUseCase(context, preferences, epdServiceConnector)
    }

    fun getRegisterUseCase(): RegisterUseCase {
        return RegisterUseCase(context, callFactory, preferences)
    }

    fun getPreviewUseCase(): UploadPreviewUseCase {
        return UploadPreviewUseCase(preferences, callFactory)
    }

    fun getGatherMetricsUseCase(): GatherMetricsUseCase {
        return GatherMetricsUseCase(preferences, callFactory, metricSamplerFunctionProvider)
    }

    fun getClearCacheUseCase(): ClearCacheUseCase {
        return ClearCacheUseCase(context)
    }

    fun getClearScreenUseCase(): ClearScreenUseCase {
        return ClearScreenUseCase(context, epdServiceConnector)
    }

    fun getShowInstallCodeUseCase(): ShowInstallCodeUseCase {
        // The ShowImageUseCase passed in here is new for each call, not one shared with
        // getShowInstallErrorUseCase.
        return ShowInstallCodeUseCase(context, preferences, getShowImageUseCase())
    }

    fun getShowInstallErrorUseCase(): ShowInstallErrorUseCase {
        return ShowInstallErrorUseCase(context, getShowImageUseCase())
    }

    fun getUpdateAppUseCase(): UpdateAppUseCase {
        return UpdateAppUseCase(context, callFactory, epdServiceConnector)
    }

    fun getRotateCacheUseCase(): RotateCacheUseCase {
        return RotateCacheUseCase(context)
    }

    fun getUploadLogUseCase(): UploadLogUseCase {
        // Upload and toolbox sending each get their own FetchLogsUseCase, which takes no
        // dependencies.
        return UploadLogUseCase(preferences, callFactory, getFetchLogsUseCase())
    }

    fun getGatherProofOfDisplayUseCase(): GatherProofOfDisplayUseCase {
        return GatherProofOfDisplayUseCase(callFactory, preferences)
    }

    fun getHandleResourcesUseCase(): HandleResourcesUseCase {
        // Resource handling gets a fresh RefreshImageUseCase, built the same way as one from
        // getRefreshImageUseCase.
        return HandleResourcesUseCase(cache, preferences, getRefreshImageUseCase())
    }

    fun getSendLogToToolboxUseCase(): SendLogToToolboxUseCase {
        return SendLogToToolboxUseCase(context, getFetchLogsUseCase())
    }

    fun getShowUnassignedUseCase(): ShowUnassignedUseCase {
        return ShowUnassignedUseCase(context, epdServiceConnector)
    }

    /**
     * This getter is private because it only feeds the log upload and toolbox use cases.
     */
    private fun getFetchLogsUseCase(): FetchLogsUseCase {
        return FetchLogsUseCase()
    }

    /**
     * This getter is private because it is only used to build the install code and install error
     * use cases.
     */
    private fun getShowImageUseCase(): ShowImageUseCase {
        return ShowImageUseCase(context, preferences, epdServiceConnector)
    }
}
