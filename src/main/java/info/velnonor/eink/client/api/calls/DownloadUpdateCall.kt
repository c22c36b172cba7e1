/*
 * Downloads the update APK through the API and writes it as UPDATE_FILE_NAME in the app's external
 * downloads directory. On success the result is that directory's path, not the path of the APK
 * file.
 */
package info.velnonor.eink.client.api.calls

import android.content.Context
import android.os.Environment
import info.velnonor.eink.client.api.VelnonorApi
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.carryOn
import info.velnonor.eink.client.rest.createRequest
import info.velnonor.eink.client.utils.writeToFile
import java.io.File

class DownloadUpdateCall(private val context: Context, private val velnonorApi: VelnonorApi) : SignageApiCall<String> {

    companion object {

        /**
         * The name of the file, which the APK in the external downloads directory will be stored as.
         */
        const val UPDATE_FILE_NAME = "update.apk"
    }

    /**
     * A null directory (external storage unavailable) or a null body both map to InvalidParameter,
     * and a failed write maps to UnknownError.
     */
    override suspend fun executeSignageApiCall(): Either<Failure, String> {
        val request = velnonorApi.downloadUpdate().createRequest()
        return request.carryOn { response ->
            val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            val responseBody = response.body?.byteStream()

            if (directory == null || responseBody == null) {
                Either.Left(Failure.InvalidParameter)
            } else {
                val file = File(directory, UPDATE_FILE_NAME)
                val success = responseBody.writeToFile(file)

                if (success)
                    // Only the directory is returned, so callers must append UPDATE_FILE_NAME
                    // themselves to find the APK.
                    Either.Right(directory.absolutePath)
                else
                    Either.Left(Failure.UnknownError)
            }
        }
    }
}
