/*
 * Packs every .log file in the logging directory into a zip file named after the log path plus
 * ".zip", and returns it as Right. Any failure becomes Left(Failure.UnknownError).
 */
package info.velnonor.eink.client.usecase

import info.velnonor.eink.client.functional.Either
import info.velnonor.eink.client.functional.Failure
import info.velnonor.log.Logging

import java.io.File

import net.lingala.zip4j.ZipFile

import timber.log.Timber

class FetchLogsUseCase {

    fun execute(): Either<Failure, File> {
        // A null listFiles result, such as a missing directory, skips to the final Left.
        File(Logging.fileParent).listFiles()?.filter { file ->
            file.name.endsWith(".log")
        }?.let { logFiles ->
            val zipFile = File(Logging.filePath + ".zip")
            try {
                // Any Throwable from zipping is logged only when a Timber tree exists, then
                // returned as Left.
                ZipFile(zipFile).addFiles(logFiles)
            } catch (ex: Throwable) {
                if (Timber.treeCount > 0) {
                    Timber.e(ex, "Cannot create log zip!")
                }
                return Either.Left(Failure.UnknownError)
            }
            return Either.Right(zipFile)
        }
        return Either.Left(Failure.UnknownError)
    }
}
