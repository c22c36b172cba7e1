/*
 * Fetches the device's logs through `FetchLogsUseCase` and uploads the resulting file, tagged with
 * the stored device id, through the upload call.
 */
package info.velnonor.eink.client.usecase

import info.velnonor.eink.client.IPreferences
import info.velnonor.eink.client.api.calls.CallFactory
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.carryOn

class UploadLogUseCase (
    private val preferences: IPreferences,
    private val callFactory: CallFactory,
    private val fetchLogsUseCase: FetchLogsUseCase,
        ){
    suspend fun execute(): Either<Failure, Unit> {

        val id = preferences.getDeviceId()

        // The fetched file is sent as the log zip. A fetch failure or the upload call's outcome
        // becomes the returned result.
        return fetchLogsUseCase.execute().carryOn { file ->
            callFactory.getUploadLogCall()
                .setDeviceId(id)
                .setLogZip(file)
                .executeSignageApiCall()
        }
    }
}
