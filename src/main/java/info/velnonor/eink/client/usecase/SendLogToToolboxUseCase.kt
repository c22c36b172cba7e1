/*
 * Copies the log file from FetchLogsUseCase into the app's external Documents directory under the
 * same name.
 */
package info.velnonor.eink.client.usecase

import android.content.Context
import android.os.Environment
import com.google.common.io.Files
import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.eink.client.functional.carryOn
import java.io.File

class SendLogToToolboxUseCase(
    private val context: Context,
    private val fetchLogsUseCase: FetchLogsUseCase,
) {

    suspend fun execute() = fetchLogsUseCase.execute().carryOn {
        val logToolbox = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
            it.name
        )
        Files.copy(it, logToolbox)
        // Success is judged only by whether the destination exists. An exception thrown by the
        // copy propagates instead of becoming a Left.
        if (logToolbox.exists()) Either.Right(Unit) else Either.Left(Failure.UnknownError)
    }
}
