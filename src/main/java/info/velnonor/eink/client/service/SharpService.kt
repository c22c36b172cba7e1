/*
 * Installs an APK through the vendor SDK's system helper, which runs inside the callback passed to
 * the SDK client's connect.
 */
package info.velnonor.eink.client.service

import android.content.Context
import jp.co.welrirel.visualsolutions.idpiwb.sdk.SDKClient
import jp.co.welrirel.visualsolutions.idpiwb.sdk.sysetm.SystemHelper

class SharpService(
    private val context: Context
) {

    fun installApk(apkPath: String) {
        SDKClient.getInstance().connect(context) {
            SystemHelper().installApkSilent(apkPath)
        }
    }
}
