/*
 * Turns each accepted log call into a LogRecord, with a formatted time and a label taken from the
 * tag, and passes it to the given LogObservable.
 */
package info.velnonor.log.tree

import info.velnonor.log.BaseTree
import info.velnonor.log.Label
import info.velnonor.log.LogObservable
import info.velnonor.log.LogRecord
import info.velnonor.log.Logging
import info.velnonor.log.Priority

class LogProviderTree(
    private val logObservable: LogObservable
) : BaseTree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Lines below INFO are dropped unless debug logging is enabled.
        if (!Logging.isDebugEnabled && priority < Priority.INFO.priority) return

        // Tags with no matching label fall back to Label.NONE, so the record is never built with a
        // null label.
        val label = Label.labelOrNull(tag) ?: Label.NONE

        logObservable.notifyOnLogObtained(
            LogRecord(
                date = Logging.formatLogLineTime(),
                tag = tag,
                priority = priority,
                message = message,
                label = label
            )
        )
    }
}
