/*
 * Checks whether the server offers a newer app version than the hard-coded build version,
 * downloads it if so, and asks a system service to install it. `execute` chains steps with
 * `carryOn`, where each lambda receives the previous step's Right value: version lookup, then the
 * newer-or-not decision, then download, then install. Sharp devices install through `SharpService`
 * with a full file path. Other devices go through `EpdServiceConnector`, passing the directory,
 * file name and this app's package name.
 */
package info.velnonor.eink.client.usecase

import android.content.Context
import android.os.Build
import info.velnonor.eink.client.api.calls.CallFactory
import info.velnonor.eink.client.api.calls.DownloadUpdateCall
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.carryOn
import info.velnonor.eink.client.service.EpdServiceConnector
import info.velnonor.eink.client.service.SharpService
import info.velnonor.eink.client.utils.Version
import java.io.File
import timber.log.Timber

class UpdateAppUseCase(
    private val context: Context,
    private val callFactory: CallFactory,
    private val epdServiceConnector: EpdServiceConnector
) {
    /**
     * A parse failure falls back to `Version.empty` instead of throwing while the use case is
     * constructed.
     */
    private val currentVersion = runCatching { Version.from("1.0.22") }
        .getOrDefault(Version.empty)
    private val packageName by lazy { context.packageName }
    /**
     * Lazy, so `SharpService` is built only when a Sharp device actually installs.
     */
    private val sharpService by lazy { SharpService(context) }

    suspend fun execute(): Either<Failure, Boolean> {
        if (currentVersion.isInvalid()) {
            return Either.Left(Failure.InvalidParameter)
        }

        val version = callFactory.getGetUpdateVersionCall().executeSignageApiCall()
        return version.carryOn {
            // An update is taken only when the versions are comparable and `compareTo` returns
            // exactly -1, ranking the current version below the server's. Equal or higher versions
            // give false.
            if (currentVersion.isValidCompare(it) && currentVersion.compareTo(it) == -1) {
                Either.Right(true)
            } else {
                Timber.i("Update is not necessary")
                Either.Right(false)
            }
        }.carryOn { updateAvailable ->
            if (!updateAvailable) {
                // Turns the false case into a Left, so the chain ends with `UpdateNotNeeded`
                // rather than downloading.
                Either.Left(Failure.UpdateNotNeeded)
            } else {
                Timber.i("Downloading update")
                callFactory.getDownloadUpdateCall().executeSignageApiCall()
            }
        }.carryOn { updateFileLocation ->
            Timber.i("Installing update")
            if (isSharpDevice()) {
                val path = File(updateFileLocation, DownloadUpdateCall.UPDATE_FILE_NAME).absolutePath
                sharpService.installApk(path)
            } else {
                epdServiceConnector.executeServiceCall { service ->
                    service.installAPK(
                        updateFileLocation,
                        DownloadUpdateCall.UPDATE_FILE_NAME,
                        packageName
                    )
                }
            }
            Timber.i("Install update command sent to EPD service")
            // Success means the install command was issued. Neither install call's return value is
            // checked.
            Either.Right(true)
        }
    }

    private fun isSharpDevice(): Boolean {
        // Exact, case-sensitive match against the manufacturer string.
        return Build.MANUFACTURER == "Sharp"
    }
}
