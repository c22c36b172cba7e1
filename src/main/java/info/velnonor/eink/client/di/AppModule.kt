/*
 * Builds the Koin dependency graph for the e-ink client. Interfaces such as preferences, database,
 * cache and API are bound to concrete classes. The other classes are registered by constructor, so
 * Koin fills their parameters from bindings in this same module. Every binding except the
 * coroutine scope is a singleton, created on first request and then shared. androidContext() only
 * works if an Android context was registered when Koin started.
 */
package info.velnonor.eink.client.di

import android.content.Context
import android.view.LayoutInflater

import com.google.gson.Gson

import info.velnonor.eink.client.EpdServiceBroadcastReceiver
import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.IntentHandler
import info.velnonor.eink.client.Preferences
import info.velnonor.eink.client.advancedconfiguration.AdvancedConfigurationFactory
import info.velnonor.eink.client.advancedconfiguration.AdvancedConfigurationHandler
import info.velnonor.eink.client.advancedconfiguration.executor.AdvancedConfigurationExecutorFactory
import info.velnonor.eink.client.api.VelnonorApi
import info.velnonor.eink.client.api.calls.CallFactory
import info.velnonor.eink.client.api.dto.deviceinfo.DeviceInfoCollector
import info.velnonor.eink.client.cache.Cache
import info.velnonor.eink.client.cache.ICache
import info.velnonor.eink.client.cache.api.CacheApi
import info.velnonor.eink.client.cache.api.ICacheApi
import info.velnonor.eink.client.cache.database.IDatabase
import info.velnonor.eink.client.cache.database.RoomDatabase
import info.velnonor.eink.client.event.EventPublisher
import info.velnonor.eink.client.metric.MetricSamplerFunctionProvider
import info.velnonor.eink.client.metric.MetricSamplingFunctionFactory
import info.velnonor.eink.client.rest.RetrofitProvider
import info.velnonor.eink.client.service.EpdServiceConnector
import info.velnonor.eink.client.ui.ViewMvcFactory
import info.velnonor.eink.client.usecase.UseCaseFactory
import info.velnonor.eink.client.websocket.WebSocketCommandFactory
import info.velnonor.eink.client.websocket.WebSocketConnection
import info.velnonor.eink.client.websocket.WebSocketMessageProcessor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

val appModule = module {
    single<IPreferences> { Preferences(androidContext()) }
    single {
        Gson()
    }
    single {
        EventPublisher()
    }
    single {
        RetrofitProvider()
    }
    single {
        val layoutInflater = LayoutInflater.from(androidContext())
        ViewMvcFactory(layoutInflater)
    }
    // The base URL is a parameter given at resolution time. Because this is a single, the URL
    // passed on the first request fixes the instance, and later requests get that same instance.
    single<VelnonorApi> { (baseUrl: String) ->
        get<RetrofitProvider>().getRetrofit(baseUrl).create(VelnonorApi::class.java)
    }
    single<IDatabase> { RoomDatabase(androidContext()) }
    single<ICacheApi> { CacheApi(get()) }
    // Each get() is resolved by the parameter's type when the cache is first requested, so the
    // order of declarations in this module does not matter.
    single<ICache> { Cache(get(), get(), get()) }
    // A factory gives every consumer its own scope on the IO dispatcher. The SupervisorJob keeps
    // one failing child coroutine from cancelling its siblings.
    factory<CoroutineScope> { CoroutineScope(Dispatchers.IO + SupervisorJob()) }

    singleOf(::WebSocketCommandFactory)
    singleOf(::WebSocketMessageProcessor)
    singleOf(::WebSocketConnection)

    singleOf(::MetricSamplingFunctionFactory)
    singleOf(::MetricSamplerFunctionProvider)

    singleOf(::AdvancedConfigurationHandler)

    singleOf(::DeviceInfoCollector)

    singleOf(::IntentHandler)
    singleOf(::EpdServiceBroadcastReceiver)

    singleOf(::CallFactory)

    singleOf(::EpdServiceConnector)

    singleOf(::UseCaseFactory)

    // The two executor dependencies are resolved by type before the static create builds the
    // shared instance.
    single<AdvancedConfigurationFactory> { AdvancedConfigurationFactory.create(AdvancedConfigurationExecutorFactory(get(), get())) }
}
