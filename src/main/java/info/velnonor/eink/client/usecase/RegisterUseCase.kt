/*
 * Registers the device with the signage API and turns the reply into saved preferences plus a
 * result. execute runs on the IO dispatcher and checks the network first. It posts the device info
 * and then chains two carryOn steps: process writes the reply's fields into preferences and picks
 * cache URLs, then the activation code file is deleted and a RegisterResult is built. Without a
 * network it returns Failure.NetworkConnection and never makes the call.
 */
package info.velnonor.eink.client.usecase

import android.content.Context

import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.api.calls.CallFactory
import info.velnonor.eink.client.api.dto.cache.ResourceType
import info.velnonor.eink.client.api.dto.cache.RotateRules
import info.velnonor.eink.client.api.dto.deviceinfo.DeviceInfo
import info.velnonor.eink.client.api.dto.register.ConfigurationBase
import info.velnonor.eink.client.api.dto.register.RegisterResponseBody
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.carryOn
import info.velnonor.eink.client.utils.empty
import info.velnonor.eink.client.utils.getActivationCodeFile
import info.velnonor.eink.client.utils.isNetworkAvailable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

class RegisterUseCase(private val context: Context, private val callFactory: CallFactory, private val preferences: IPreferences) {

    data class RegisterResult(val deviceName: String?, val timezone: String?, val rotateRules: List<RotateRules>?,
                              val advancedConfiguration: ConfigurationBase?, val contentUrl: String?, val cacheList: List<String>){

    }
    /**
     * Holds the same fields as RegisterResult, and the second carryOn step copies them across one
     * by one.
     */
    data class ProcessedRegisterResult(val deviceName: String?, val timezone: String?, val rotateRules: List<RotateRules>?,
                                       val advancedConfiguration: ConfigurationBase?, val contentUrl: String?, val cacheList: List<String>)

    suspend fun execute(deviceInfo: DeviceInfo): Either<Failure, RegisterResult> = withContext(Dispatchers.IO) {
        if(context.isNetworkAvailable()) {
            callFactory.getRegisterCall()
                    .deviceInfo(deviceInfo) //post deviceInfo
                    .executeSignageApiCall() //execute call
                    .carryOn { //process if not error
                        // The guard skips building the log string when no Timber tree is planted.
                        if (Timber.treeCount > 0) {
                            Timber.d("Register Response $it")
                        }
                        Either.Right(process(it))
                    }
                    .carryOn {
                        // A null or empty name keeps the activation code file on storage.
                        if(!it.deviceName.isNullOrEmpty()) { //if a device name was assigned
                            getActivationCodeFile(context).delete() //remove file on storage on success
                        }
                        Either.Right(RegisterResult(it.deviceName, it.timezone, it.rotateRules, it.advancedConfiguration, //return result on success
                                it.contentUrl, it.cacheList))
                    }
        } else{
            if (Timber.treeCount > 0) {
                Timber.w("Network is not available")
            }
            Either.Left(Failure.NetworkConnection)
        }
    }
    private suspend fun process(responseBody: RegisterResponseBody): ProcessedRegisterResult {
        // Each setter runs only for a non-null field, so fields missing from the reply leave
        // values saved earlier unchanged. A non-null device name clears the activation code even
        // when that name is empty.
        responseBody.deviceName?.let { //if device name is not null clear the activation code and save the name to preferences
            preferences.setActivationCode(String.empty)
            preferences.setDeviceName(it)
        }

        responseBody.showDeviceName?.let {
            preferences.setShowScreenName(it)
        }

        responseBody.rotation?.let {
            preferences.setRotation(it.angle)
        }

        responseBody.updateRule?.let {
            // A rule with a null cron stores an empty string, while a missing rule keeps the old
            // cron.
            preferences.setUpdateCron(it.cron ?: String.empty)
        }

        responseBody.timeZone?.let {
            preferences.setTimeZone(it)
        }

        responseBody.contentId?.let {
            preferences.setContentId(it)
        }

        // Any exception while picking URLs gives an empty list, so registration still returns a
        // result.
        val list = try {
            fetchCacheUrls(responseBody) ?: emptyList()
        }catch(ex: Throwable){
            emptyList<String>()
        }

        return ProcessedRegisterResult(responseBody.deviceName, responseBody.timeZone, responseBody.cachingData?.rotateRules, responseBody.advancedConfig,
                responseBody.contentUrl, list)
    }

    /**
     * Tries three sources in order and returns the first non-empty one. For example, with no
     * screenshots in the always-recheck list but two in the cache-once list, those two paths are
     * returned and the datasource list is never read. Returns null if every source is missing.
     */
    private fun fetchCacheUrls(responseBody: RegisterResponseBody): List<String>?
    {
        var resultList = responseBody.cachingData?.alwaysRecheckResources?.filter {
            it.resourceType == ResourceType.SCREENSHOT.toString()}?.map{it.absolutePath}
        if(resultList.isNullOrEmpty()) {
            resultList = responseBody.cachingData?.cacheOnceResources?.filter {
                it.resourceType == ResourceType.SCREENSHOT.toString()}?.map { it.absolutePath }
        }
        if(resultList.isNullOrEmpty())
        {
            // This fallback filters by path only, keeping paths that contain "/api/storage/"
            // whatever their resource type.
            resultList = responseBody.assignedDatasourceResources?.resources?.filter {
                it.absolutePath.contains("/api/storage/") }?.map { it.absolutePath }
        }
        return resultList
    }
}
