/*
 * Builds Retrofit instances on one shared OkHttpClient and keeps the one made by initialize for
 * later use through retrofit.
 */
package info.velnonor.eink.client.rest

import info.velnonor.eink.client.rest.converters.NullOrEmptyConverterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitProvider {

    private var retrofitInstance: Retrofit? = null

    /**
     * Throws until initialize has run; calling initialize again replaces the instance.
     */
    val retrofit: Retrofit
        get() = retrofitInstance
            ?: throw IllegalStateException("Retrofit is not initialized")

    /**
     * Built once on first use, so every Retrofit from getRetrofit shares its timeouts, connections
     * and logging.
     */
    private val okHttpClient by lazy {

        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)

        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        builder.addInterceptor(interceptor)
            .followRedirects(false).build()
    }

    fun initialize(serverUrl: String) {
        retrofitInstance = getRetrofit(serverUrl)
    }

    fun getRetrofit(serverUrl: String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(serverUrl)
            .addConverterFactory(NullOrEmptyConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
    }

}
