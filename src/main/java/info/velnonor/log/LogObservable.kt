/*
 * Sends each LogRecord to all registered listeners and keeps the latest one, which is replayed to
 * each newly registered listener.
 */
package info.velnonor.log

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class LogObservable {

    interface Listener {
        fun onLogObtained(logRecord: LogRecord)
    }

    /**
     * Iterating this concurrent set does not throw when listeners are added or removed during
     * notification.
     */
    private val listeners: MutableSet<Listener> by lazy {
        Collections.newSetFromMap(ConcurrentHashMap<Listener, Boolean>(1))
    }

    private var logRecord: LogRecord? = null

    fun registerListener(listener: Listener) {
        listeners.add(listener)
        // The latest record is sent to the new listener only.
        logRecord?.let {
            listener.onLogObtained(it)
        }
    }

    fun unregisterListener(listener: Listener) {
        listeners.remove(listener)
    }

    private fun notify(block: Listener.() -> Unit) {
        listeners.forEach(block)
    }

    fun notifyOnLogObtained(logRecord: LogRecord) {
        // Kept so that later registrations receive this record.
        this.logRecord = logRecord
        notify { onLogObtained(logRecord) }
    }
}
