/*
 * Builds the zero-argument sampling functions that read live device metrics: memory, storage,
 * battery, Wi-Fi signal and network traffic. Each lambda captures the Context and measures afresh
 * each time it is invoked. Memory and traffic reads go to MemoryStatReader and
 * NetworkTrafficStatReader, while storage, battery and Wi-Fi come straight from Android services.
 */
package info.velnonor.eink.client.metric

import android.content.Context
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs

class MetricSamplingFunctionFactory(private val context: Context) {
    fun getUsedMemoryBySystemSamplingFunction(): () -> Long {
        return { MemoryStatReader.getUsedMemoryBySystemInBytes(context) }
    }

    fun getUsedMemoryByAppSamplingFunction(): () -> Long {
        return { MemoryStatReader.getUsedMemoryByApp(context) }
    }

    fun getUsedStorageSamplingFunction(): () -> Long {
        // Reports used space in KiB, and 0 if any step throws. For example, 1000 blocks of 4096
        // bytes with 250 free gives 3,072,000 used bytes, which is 3000.
        return {
            runCatching {
                val statFs = StatFs(
                    context.getExternalFilesDir(
                        Environment.DIRECTORY_DOWNLOADS
                    )?.absolutePath
                )

                val totalInBytes = statFs.blockCountLong * statFs.blockSizeLong;
                val usedInBytes = totalInBytes - (statFs.freeBlocksLong * statFs.blockSizeLong)
                usedInBytes / 1024
            }.getOrDefault(0L)
        }
    }

    fun getBatterySamplingFunction(): () -> Long {
        return {
            val result: Long = runCatching {
                val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            }.getOrDefault(0L)

            // A capacity outside 0..100, such as a negative value, is reported as 0.
            if (result in 0..100) result else 0L
        }
    }

    fun getWifiSignalDbmSamplingFunction(): () -> Long {
        return {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val result: Long = wifiManager.connectionInfo.rssi.toLong()

            // Clamps the RSSI, so -127 becomes 0 and -10 becomes -20. There is no runCatching
            // here, so an exception reaches the caller.
            when {
                result < -120L -> 0L
                result > -20L -> -20L
                else -> result
            }
        }
    }

    fun getWifiSignalLevelSamplingFunction(): () -> Long {
        return {
            // The 0L branch must come before -54..0, or a lost signal would map to level 5. For
            // example, -70 gives 3, and -110 falls through to 0.
            val dbm = getWifiSignalDbmSamplingFunction()()
            // A dBm of 0 means no usable signal
            when (dbm) {
                0L -> 0
                in -100..-88 -> 1
                in -87..-77 -> 2
                in -76..-66 -> 3
                in -65..-55 -> 4
                in -54..0 -> 5
                else -> 0
            }
        }
    }

    /**
     * Each traffic call consumes the shared delta in NetworkTrafficStatReader, so any other caller
     * of the same getter splits the bytes with this one.
     */
    fun getNetAppRxSamplingFunction(): () -> Long {
        return { NetworkTrafficStatReader.getAppRx() }
    }

    fun getNetAppTxSamplingFunction(): () -> Long {
        return { NetworkTrafficStatReader.getAppTx() }
    }

    fun getNetSysRxSamplingFunction(): () -> Long {
        return { NetworkTrafficStatReader.getSystemRx() }
    }

    fun getNetSysTxSamplingFunction(): () -> Long {
        return { NetworkTrafficStatReader.getSystemTx() }
    }
}
