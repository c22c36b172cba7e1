/*
 * Hands out fresh API call objects, one per getter call, wiring each with the dependencies it
 * needs. Most calls share a single VelnonorApi proxy built from the provider's Retrofit instance;
 * HelloServerCall instead receives the provider itself.
 */
package info.velnonor.eink.client.api.calls

import android.content.Context
import com.google.gson.Gson
import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.api.VelnonorApi
import info.velnonor.eink.client.rest.RetrofitProvider

/**
 * Instantiate one VelnonorApi and make it available across all calls.
 */
class CallFactory(
    private val context: Context,
    private val gson: Gson,
    private val preferences: IPreferences,
    private val retrofitProvider: RetrofitProvider,
) {

    /**
     * Built on first access from a getter that needs it, so the Retrofit instance is only read
     * then; every later call reuses this same proxy.
     */
    private val velnonorApi by lazy {
        retrofitProvider.retrofit.create(VelnonorApi::class.java)
    }

    fun getInstallCall() = InstallCall(velnonorApi, gson)

    fun getInstallByRuleCall() = InstallByRuleCall(velnonorApi)

    fun getRegisterCall() = RegisterCall(gson, preferences, velnonorApi)

    fun getCacheCall() = CacheCall(context, velnonorApi)

    /**
     * Takes the provider rather than the shared API, so this getter alone doesn't trigger creation
     * of the proxy.
     */
    fun getHelloServerCall() = HelloServerCall(retrofitProvider)

    fun getPreviewCallV2() = PreviewCallV2(velnonorApi)

    fun getMetricCall() = MetricCall(velnonorApi)

    fun getProofOfDisplayCall() = ProofOfDisplayCall(velnonorApi)

    fun getGetUpdateVersionCall() = GetUpdateVersionCall(velnonorApi)

    fun getDownloadUpdateCall() = DownloadUpdateCall(context, velnonorApi)

    fun getUploadLogCall() = UploadLogCall(velnonorApi)
}
