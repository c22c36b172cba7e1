/*
 * Builds a DeviceInfo snapshot covering app version, OS, hardware, Wi-Fi, memory, CPU, network
 * interfaces and app storage. collectBaseInfo is the only public entry point and fills all three
 * sections in one pass. Its private helpers read Android system services, sysfs and java.net
 * interfaces, and usually report empty strings, null or empty lists rather than failing. Network
 * enumeration switches to the IO dispatcher, so callers must be inside a coroutine.
 */
package info.velnonor.eink.client.api.dto.deviceinfo

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.StatFs

import info.velnonor.eink.client.api.dto.deviceinfo.general.GeneralInfo
import info.velnonor.eink.client.api.dto.deviceinfo.metrics.CpuData
import info.velnonor.eink.client.api.dto.deviceinfo.metrics.MetricsInfo
import info.velnonor.eink.client.api.dto.deviceinfo.metrics.NetworkData
import info.velnonor.eink.client.api.dto.deviceinfo.metrics.StorageData
import info.velnonor.eink.client.api.dto.deviceinfo.other.OtherInfo
import info.velnonor.eink.client.metric.MemoryStatReader
import info.velnonor.eink.client.utils.empty

import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceInfoCollector(private val context: Context) {

    /**
     * Suspends only while network interfaces are listed; every other value is read on the caller's
     * dispatcher.
     */
    suspend fun collectBaseInfo(): DeviceInfo = DeviceInfo().apply {
        general = GeneralInfo().apply {
            version = "1.0.22"
            osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
            model = "${Build.MANUFACTURER} ${Build.MODEL}"
            platform = "EINK"
            // Null when the platform reports its unknown-SSID placeholder.
            wifiSSID = getWifiSSID()
        }

        metrics = MetricsInfo().apply {
            maxMemory = MemoryStatReader.getTotalMemoryInBytes(context)

            cpuData = CpuData().apply {
                description = Build.HARDWARE
                // Cores counts sysfs CPU entries, while threads is what the runtime reports as
                // available, so the two values may differ.
                cores = getTotalCpuCores()
                threads = Runtime.getRuntime().availableProcessors()
            }

            networkList = getNetworkInformationList().toList()

            storageList = getStorageList()
        }

        other = OtherInfo().apply {
            brand = "Velnonor Display"
            lastStartTime = System.currentTimeMillis()
        }
    }

    /**
     * Counts entries named cpu plus digits, so cpu0 to cpu7 gives 8. Pattern.matches needs the
     * whole name to match, which excludes entries like cpufreq. If listFiles returns null, !!
     * throws and the catch falls back to availableProcessors.
     */
    private fun getTotalCpuCores(): Int {
        return try {
            File("/sys/devices/system/cpu/")
                .listFiles { pathname: File -> Pattern.matches("cpu[0-9]+", pathname.name) }!!
                .size
        } catch (ex: Throwable) {
            Runtime.getRuntime().availableProcessors()
        }
    }

    @Suppress("detekt:DEPRECATION")
    private fun getWifiSSID(): String? {
        val wifiManager = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

        // A readable SSID comes wrapped in double quotes, so "Office" with quotes becomes Office.
        val ssid = wifiManager.connectionInfo.ssid
            .replace("\"", "")

        return if (ssid.contains(UNKNOWN_SSID)) null else ssid
    }

    private suspend fun getNetworkInformationList(): List<NetworkData> = withContext(Dispatchers.IO) {
        return@withContext NetworkInterface.getNetworkInterfaces()
            .toList()
            .mapNotNull { networkInterface ->
                val networkType = if (networkInterface.displayName.contains(ETHERNET_NAME)) {
                    ETHERNET_NAME
                } else {
                    WIFI_NAME
                }

                val macAddress = createMacAddress(networkInterface.hardwareAddress)
                val ipAddress = getIpAddressFromInterface(networkInterface)
                val name = networkInterface.name

                // Interfaces without a non-loopback IPv4 address are dropped, so loopback and
                // IPv6-only interfaces never appear.
                if (ipAddress.isNotEmpty()) NetworkData(ipAddress, macAddress, networkType, name) else null
            }
    }

    private fun createMacAddress(macArray: ByteArray?): String {
        // getHardwareAddress gives null when an interface has no readable hardware address.
        if (macArray == null) return String.empty

        val result = StringBuilder()
        for (b in macArray) {
            // Each byte becomes two hex digits with no separators, so bytes 0x0A and -1 give 0AFF.
            // Negative bytes print as their unsigned value.
            result.append(String.format("%02X", b))
        }

        return result.toString().uppercase()
    }

    private fun getIpAddressFromInterface(networkInterface: NetworkInterface): String {
        var result = String.empty
        val addresses = networkInterface.getInetAddresses()

        while (addresses.hasMoreElements()) {
            val address = addresses.nextElement()

            // When an interface has several IPv4 addresses, the last one enumerated is kept.
            if (!address.isLoopbackAddress && address is Inet4Address) {
                result = address.getHostAddress() ?: String.empty
            }
        }

        return result
    }

    private fun getStorageList(): List<StorageData> {
        // Without external storage there is no app storage to report.
        val absolutePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath ?: return emptyList()
        // StatFs describes the whole filesystem holding this directory. Capacity is therefore the
        // volume size rather than the app's usage: 1,000,000 blocks of 4096 bytes give
        // 4,096,000,000.
        val stat = StatFs(absolutePath)

        return listOf(
            StorageData().apply {
                appStorage = true
                capacity = stat.blockCountLong * stat.blockSizeLong
                mount = absolutePath
                type = "internal"
            }
        )
    }

    companion object {
        /**
         * These values are matched as substrings of display names and also serve as the reported
         * type labels.
         */
        private const val ETHERNET_NAME = "eth"
        private const val WIFI_NAME = "wlan"
        /**
         * Compared with contains, so the platform's bracketed placeholder also matches.
         */
        private const val UNKNOWN_SSID = "unknown ssid"
    }
}
