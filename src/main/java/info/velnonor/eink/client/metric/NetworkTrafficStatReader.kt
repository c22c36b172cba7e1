/*
 * Turns Android's cumulative TrafficStats byte counters into per-interval deltas, for the whole
 * device and for this app's UID, in each direction. The last-read values live in the companion
 * object, so they last for the process and are shared by every caller. Each getter reads its
 * counter, subtracts the stored value, then stores the new reading.
 */
package info.velnonor.eink.client.metric

import android.net.TrafficStats
import android.os.Process

class NetworkTrafficStatReader {

    // Each getter returns the bytes since its previous call, or 0 on the first call
    companion object {
        private var lastReadSystemRx: Long = 0
        private var lastReadSystemTx: Long = 0
        private var lastReadAppRx: Long = 0
        private var lastReadAppTx: Long = 0

        @JvmStatic
        fun getSystemRx(): Long {
            val read = TrafficStats.getTotalRxBytes()
            // A stored 0 counts as the first call. For example, a previous reading of 5000 and a
            // current one of 5600 gives 600.
            val result = if (lastReadSystemRx != 0L) read - lastReadSystemRx else 0L
            lastReadSystemRx = read

            return result
        }

        @JvmStatic
        fun getSystemTx(): Long {
            val read = TrafficStats.getTotalTxBytes()
            val result = if (lastReadSystemTx != 0L) read - lastReadSystemTx else 0L
            lastReadSystemTx = read
            return result
        }

        @JvmStatic
        fun getAppRx(): Long {
            // Process.myUid limits this count to the calling app's own traffic.
            val read = TrafficStats.getUidRxBytes(Process.myUid())
            val result = if (lastReadAppRx != 0L) read - lastReadAppRx else 0L
            lastReadAppRx = read
            return result
        }

        @JvmStatic
        fun getAppTx(): Long {
            val read = TrafficStats.getUidTxBytes(Process.myUid())
            val result = if (lastReadAppTx != 0L) read - lastReadAppTx else 0L
            lastReadAppTx = read
            return result
        }
    }
}
