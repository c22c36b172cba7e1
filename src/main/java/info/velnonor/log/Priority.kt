package info.velnonor.log

import android.util.Log

/**
 * Android's log priorities, each at the ordinal equal to its value, so a priority int indexes
 * values() directly. Android defines no priority 0 or 1; the first two entries only hold places.
 */
enum class Priority(val priority: Int) {
    UNUSED_0(0),
    UNUSED_1(1),
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
    ASSERT(Log.ASSERT)
}
