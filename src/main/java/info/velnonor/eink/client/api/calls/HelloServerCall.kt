package info.velnonor.eink.client.api.calls

import info.velnonor.eink.client.api.VelnonorApi
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.carryOn
import info.velnonor.eink.client.rest.RetrofitProvider
import info.velnonor.eink.client.rest.createRequest

class HelloServerCall(
    private val retrofitProvider: RetrofitProvider
) : SignageApiCall<Unit> {
    private var serverUrl: String? = null

    /**
     * Returns this so it can be chained before executing.
     */
    fun setServerUrl(serverUrl: String) = apply { this.serverUrl = serverUrl }

    /**
     * If setServerUrl was never called, no request is made and InvalidParameter is returned.
     */
    override suspend fun executeSignageApiCall(): Either<Failure, Unit> = serverUrl?.let {
        // Builds a Retrofit for the given URL instead of using a shared VelnonorApi, so any
        // address can be probed.
        val retrofit = retrofitProvider.getRetrofit(it)
        val api: VelnonorApi = retrofit.create(VelnonorApi::class.java)
        api.helloServer().createRequest() carryOn { response ->
            // A velnonor server answers with a fixed greeting
            if (response.body?.status == SERVER_HELLO_MESSAGE)
                Either.Right(Unit)
            else
                Either.Left(Failure.ServerError)
        }
    } ?: Either.Left(Failure.InvalidParameter)

    companion object {
        private const val SERVER_HELLO_MESSAGE = "Hello device, I am an MSD Velnonor Server!"
    }
}
