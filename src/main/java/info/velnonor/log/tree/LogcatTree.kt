/*
 * A Timber debug tree that writes to logcat under a tag built from the caller's file, method and
 * line number, and counts info, warning and error calls. Unlike the read-and-reset counters in
 * HyperLinkLogcatTree, these keep growing when they are read.
 */
package info.velnonor.log.tree

import info.velnonor.log.Logging
import info.velnonor.log.Priority
import timber.log.Timber

class LogcatTree : Timber.DebugTree() {

    var counterInfo = 0
        private set
    var counterWarn = 0
        private set
    var counterError = 0
        private set

    val allLogCounters: Triple<Int, Int, Int>
        get() = Triple(counterInfo, counterWarn, counterError)

    override fun createStackElementTag(element: StackTraceElement): String? {
        return "[C:" + element.fileName + "] [M:" + element.methodName + "()] [L:" + element.lineNumber + "]"
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Only uncounted priorities are filtered: they are dropped when debug logging is off,
        // while counted ones always reach super.log.
        when {
            priority == Priority.ERROR.ordinal || priority == Priority.ASSERT.ordinal -> counterError++
            priority == Priority.WARN.ordinal -> counterWarn++
            priority == Priority.INFO.ordinal -> counterInfo++
            else -> if (!Logging.isDebugEnabled) return
        }
        super.log(priority, tag, message, t)
    }
}
