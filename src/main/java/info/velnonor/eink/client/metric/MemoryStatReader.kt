/*
 * Reads memory sizes on demand: the total and system-used figures query ActivityManager afresh on
 * each call, while the app figure comes from this process's Java heap rather than the platform.
 */
package info.velnonor.eink.client.metric

import android.app.ActivityManager
import android.content.Context

/**
 * Memory figures in bytes, from the platform's memory info and this process's heap.
 */
object MemoryStatReader {
    private fun memoryInfo(context: Context): ActivityManager.MemoryInfo {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }
    }

    fun getTotalMemoryInBytes(context: Context): Long = memoryInfo(context).totalMem

    /**
     * Total minus available, e.g. 4 GB total and 1.5 GB available gives 2.5 GB.
     */
    fun getUsedMemoryBySystemInBytes(context: Context): Long =
        memoryInfo(context).let { it.totalMem - it.availMem }

    fun getUsedMemoryByApp(context: Context): Long =
        Runtime.getRuntime().let { it.totalMemory() - it.freeMemory() }
}
