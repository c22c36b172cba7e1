/*
 * Appends log records to the current log file and rotates the numbered files. log filters by
 * priority, stamps UTC time and pushes a LogRecord into a serialized subject. Its subscriber
 * appends one tab-separated line under a file lock and then publishes the file's length. When that
 * length passes 5 MiB, rotateLogs shifts every numbered file up by one. runMigrations must run
 * before logging starts: it unzips archives and renames timestamp-named legacy files into the
 * numbered scheme.
 */
package info.velnonor.log.tree

import info.velnonor.log.BaseTree
import info.velnonor.log.Label
import info.velnonor.log.LogRecord
import info.velnonor.log.Logging
import info.velnonor.log.Priority
import info.velnonor.unzip
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Locale
import timber.log.Timber

class FileTree : BaseTree() {
    companion object {
        const val LEGACY_APP_STATE_FILE_NAME = "appState.log"

        /**
         * 5 MiB (5,242,880 bytes). Checked after every write, not only once.
         */
        private const val LOG_FILE_MAX_SIZE_THRESHOLD = 1024 * 1024 * 5

        /**
         * Matches legacy file names. Only migration uses it, by parsing the name before its last
         * dot.
         */
        internal val LOG_FILE_TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss", Locale.US)
    }

    // Serialized, since records arrive from any thread at once.
    private val logBuffer = PublishSubject.create<LogRecord>().toSerialized()

    /**
     * Receives the file length after each write, which drives the rotation check below.
     */
    private var flushCompleted: BehaviorSubject<Long> = BehaviorSubject.create()

    private val isFilePathMissing
        get() = Logging._filePath.isEmpty()

    init {
        logBuffer
            .observeOn(Schedulers.computation())
            .subscribeOn(Schedulers.io())
            .subscribe { record ->
                if (isFilePathMissing) return@subscribe

                // An exception on any step is swallowed, so a failed write loses only that record.
                kotlin.runCatching {
                    val file = Logging.getFile(Logging._filePath, Logging.fileName)

                    RandomAccessFile(file, "rw").use { write ->
                        write.channel.tryLock().use {
                            // The numeric priority indexes Priority.values() by position. A value
                            // past the enum's size throws and the record is lost.
                            val label = record.priority.let { Priority.values()[it] }
                            // A line has a tag field only when a tag exists, so it has either
                            // three or four tab-separated fields.
                            val tag = if (record.tag.isNullOrEmpty()) "" else "\t${record.tag}"
                            val line = "${record.date}\t$label$tag\t${record.message}\n"
                            // "rw" mode does not append on its own, so the write starts at the
                            // current end.
                            write.seek(write.length())
                            write.write(line.encodeToByteArray())
                        }
                        flushCompleted.onNext(file.length())
                    }
                }
            }

        flushCompleted
            .subscribeOn(Schedulers.io())
            .filter { it > LOG_FILE_MAX_SIZE_THRESHOLD }
            .subscribe { rotateLogs() }
    }

    fun runMigrations() {
        migrateLegacyLogFiles()
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Records below INFO are kept only while debug logging is enabled.
        if (!Logging.isDebugEnabled && priority < Priority.INFO.priority) return

        // Unknown tags map to Label.NONE. The label travels in the record but is not written to
        // the line.
        val logLabel = Label.labelOrNull(tag) ?: Label.NONE
        val date = Logging.formatLogLineTime()

        logBuffer.onNext(LogRecord(date, tag, priority, message, logLabel))
    }

    /**
     * Files are shifted from the highest index down so no rename overwrites another file. With
     * "velnonor.log", the live file (index 0) becomes "velnonor.log.1.log", and index 5 is
     * deleted.
     */
    private fun rotateLogs() {
        if (isFilePathMissing) return
        // When rotation is not allowed, the file grows past the threshold and each later write
        // re-triggers this check, which then returns.
        if (!Logging.isAllowedToRotate) return

        // Includes the live file, which getIndex gives index 0. Take the live file plus .1 to .5:
        // .5 is deleted, .4 becomes .5, and so on, and the live file becomes .1. The next record's
        // getFile then creates a new empty live file.
        File(Logging._filePath).listFiles()
            ?.filter { it.name.endsWith(".log") }
            ?.sortedByDescending { getIndex(it) }
            ?.forEach {
                if (getIndex(it) + 1 > 5) {
                    it.delete()
                } else {
                    it.renameTo(File(it.parent, "${Logging.fileName}.${getIndex(it) + 1}.log"))
                }
            }
    }

    /**
     * "velnonor.log.3.log" gives 3. Names without a numeric third part give 0.
     */
    private fun getIndex(file: File) = kotlin.runCatching {
        file.name.split(".")[2].toInt()
    }.getOrDefault(0)

    // Executed only before logging starts
    private fun getNextLogIndex(): Int =
        File(Logging._filePath).listFiles()
            ?.filter { kotlin.runCatching { it.name.endsWith(".log") }.getOrDefault(false) }
            ?.fold(0) { biggest: Int, value: File ->
                kotlin.runCatching {
                    value.name.split(".")[2].toInt().let { index ->
                        if (index > biggest) index else biggest
                    }
                }.getOrDefault(biggest)
            } ?: 0

    /**
     * Failures anywhere stop the rest of the migration and are only reported, never rethrown.
     */
    private fun migrateLegacyLogFiles() {
        kotlin.runCatching {
            val fileList = mutableListOf<File>()

            Logging.logArchives
                .forEach {
                    // Unzip logs zip into old velnonor log file
                    if (it.unzip(File(Logging._filePath))) it.delete()
                }

            // Grab all legacy log files
            fileList += File(Logging._filePath).listFiles()
                ?.filter { LOG_FILE_TIME_FORMAT.runCatching { parse(it.name.substringBeforeLast(".")) }.getOrNull() != null }
                ?.sortedByDescending { LOG_FILE_TIME_FORMAT.parse(it.name.substringBeforeLast(".")) }
                ?: listOf()

            // Migrate the 5 newest logs
            val newestFiles = if (fileList.isEmpty()) listOf() else fileList.take(5)

            // What remains here are the legacy files older than the newest five, deleted below.
            fileList.removeAll(newestFiles)

            newestFiles.forEach {
                // Recomputed per file so each rename takes the next free number. With existing
                // indices up to 2, the newest legacy file becomes .3 and the next becomes .4.
                val nextIndex = getNextLogIndex()

                it.renameTo(File(it.parent, "${Logging.fileName}.${nextIndex + 1}.log"))
            }

            // Delete all other logs
            fileList.forEach { it.delete() }

            // Delete old app state
            File(Logging._filePath, LEGACY_APP_STATE_FILE_NAME)
                .takeIf { it.exists() }
                ?.delete()
        }.exceptionOrNull()?.also {
            // initialize calls this before planting any tree, so in that call the failure is not
            // reported.
            if (Timber.treeCount > 0) Timber.e(it, "Unable to migrate legacy logs!")
        }
    }

}
