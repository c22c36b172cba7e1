/*
 * Counts info, warning and error log calls and passes them on to the base debug tree. Lines below
 * INFO are dropped unless debug logging is enabled. Each counter resets to zero when read, so
 * allLogCounters returns the counts since the previous read and clears all three.
 */
package info.velnonor.log.tree

import info.velnonor.log.BaseDebugTree
import info.velnonor.log.Logging
import info.velnonor.log.Priority

class HyperLinkLogcatTree(showMethodName: Boolean = true) : BaseDebugTree(
    showMethodName = showMethodName
) {

    // Reading a counter returns its value and resets it to zero.
    var counterInfo = 0
        get() {
            val infoLog = field
            field = 0
            return infoLog
        }
        /**
         * Only log() changes the counters, and callers can only read them, which also resets them.
         */
        private set

    var counterWarn = 0
        get() {
            val warnLog = field
            field = 0
            return warnLog
        }
        private set

    var counterError = 0
        get() {
            val errorLog = field
            field = 0
            return errorLog
        }
        private set

    /**
     * Each getter resets its own counter, so two reads in a row might give (3, 1, 0) and then (0,
     * 0, 0).
     */
    val allLogCounters: Triple<Int, Int, Int>
        get() = Triple(counterInfo, counterWarn, counterError)

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        when (priority) {
            // Counting happens before the debug filter below, and ASSERT is counted as an error.
            Priority.INFO.ordinal -> counterInfo++
            Priority.WARN.ordinal -> counterWarn++
            Priority.ERROR.ordinal, Priority.ASSERT.ordinal -> counterError++
        }

        if (!Logging.isDebugEnabled && priority < Priority.INFO.priority) return
        super.log(priority, tag, message, t)
    }
}
