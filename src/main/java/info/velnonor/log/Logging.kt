/*
 * Holds process-wide log settings and connects them to Timber. initialize runs once: it resolves a
 * "logs" directory under the app's files directory, falling back to the files directory itself,
 * runs FileTree migrations there, and then plants a logcat tree, a file tree and a
 * listener-provider tree. The log file path comes from _filePath plus fileName, a custom name or
 * the default. getFile creates the file on demand. The counters read the first planted
 * HyperLinkLogcatTree. Listeners register on a lazily created LogObservable that is shared with
 * the provider tree.
 */
package info.velnonor.log

import android.content.Context
import info.velnonor.log.tree.HyperLinkLogcatTree
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import timber.log.Timber

object Logging {

    const val LOG_ARCHIVE_NAME = "archivedLogs"

    const val LOG_FILE_NAME = "velnonor.log"

    var logFileName: String? = null

    var isAllowedToRotate = false

    /**
     * Starts true in debug or development builds, and there the setter drops every assignment, so
     * it cannot be switched off. In other builds it can be set freely. FileTree drops records
     * below INFO while this is false.
     */
    var isDebugEnabled = BuildConfig.DEBUG or BuildConfig.DEVELOPMENT
        set(value) {
            if (BuildConfig.DEBUG || BuildConfig.DEVELOPMENT) return
            field = value
        }

    /**
     * Formats in UTC so every line stamp is comparable. This one instance is shared and only used
     * through formatLogLineTime.
     */
    internal val LOG_LINE_TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** Now, in [LOG_LINE_TIME_FORMAT]; a SimpleDateFormat is not thread-safe, so one thread at a time formats. */
    internal fun formatLogLineTime(): String = synchronized(LOG_LINE_TIME_FORMAT) { LOG_LINE_TIME_FORMAT.format(Date()) }

    inline val filePath
        get() = logFile.absolutePath

    inline val fileParent
        get() = logFile.parentFile?.absolutePath

    inline val fileName
        get() = logFileName ?: LOG_FILE_NAME

    /**
     * Empty until initialize sets it. FileTree treats empty as not ready and writes nothing.
     */
    internal var _filePath = ""

    /**
     * Each read goes through getFile, so reading it may create the file and can throw IOException.
     */
    val logFile: File
        get() = getFile(_filePath, fileName)

    /**
     * Empty list when the directory cannot be listed, because listFiles returned null.
     */
    val logArchives: List<File>
        get() = File(_filePath).listFiles()
            ?.filter { it.name.startsWith(Logging.LOG_ARCHIVE_NAME) && it.isFile }
            ?: listOf()

    private val logObservable by lazy {
        LogObservable()
    }

    // Convenience methods to react to new log entries
    fun registerLogListener(listener: LogObservable.Listener) {
        logObservable.registerListener(listener)
    }

    fun unregisterLogListener(listener: LogObservable.Listener) {
        logObservable.unregisterListener(listener)
    }

    /**
     * Any planted tree, from any caller, makes this a no-op. That also means a second call cannot
     * change the rotation flag or the file name.
     */
    fun initialize(context: Context, isAllowedToRotate: Boolean, logFileName: String? = null) {
        // Do not initialize if we have already initialized Logging once
        if (Timber.forest().isNotEmpty()) return

        this.isAllowedToRotate = isAllowedToRotate

        val treePlanter = TreePlanter(logObservable)

        // The path is set before migrations because they rename and delete files inside it.
        _filePath = try {
            getLogsDirectoryFromPath(context.filesDir.absolutePath)
        } catch (exception: FileNotFoundException) {
            context.filesDir.absolutePath
        }

        // The fileTree getter builds a new FileTree on each read, so the instance that migrates is
        // not the one planted on the next line.
        treePlanter.fileTree.runMigrations()
        Timber.plant(treePlanter.getHyperLinkLogcatTree(true), treePlanter.fileTree, treePlanter.logProviderTree)

        // Applied after planting. A null argument keeps any earlier value, and until then records
        // go to LOG_FILE_NAME.
        logFileName?.let { this.logFileName = it }
    }

    fun destroy() {
        Timber.uprootAll()
    }

    /**
     * The file exists and is writable when this returns, or IOException is thrown. FileTree
     * catches that exception per record.
     */
    internal fun getFile(path: String, name: String): File {
        val file = File(path, name)
        if (!file.exists() && !file.createNewFile()) throw IOException("Unable to load log file")
        if (!file.canWrite()) throw IOException("Log file is not writeable")
        return file
    }

    private fun getLogsDirectoryFromPath(path: String): String {
        val logDirectory = File(path, "logs")
        // A failure is raised as FileNotFoundException so that initialize can fall back to
        // filesDir.
        if (!logDirectory.exists()) if (!logDirectory.mkdirs()) throw FileNotFoundException("Unable to create logs file")
        return logDirectory.absolutePath
    }

    /**
     * Returns 0 when no HyperLinkLogcatTree is planted. The same holds for the warn and error
     * counts below.
     */
    val numberOfInfoLogs: Long
        get() = Timber.forest().filterIsInstance(HyperLinkLogcatTree::class.java).getOrNull(0)?.counterInfo?.toLong() ?: 0

    val numberOfWarnLogs: Long
        get() = Timber.forest().filterIsInstance(HyperLinkLogcatTree::class.java).getOrNull(0)?.counterWarn?.toLong() ?: 0

    val numberOfErrorLogs: Long
        get() = Timber.forest().filterIsInstance(HyperLinkLogcatTree::class.java).getOrNull(0)?.counterError?.toLong() ?: 0

}
