// Binds the stand-ins for the panel's EPD service and the maker's SDK service under Robolectric:
// both are created as services and their binders registered for the intents the app binds with
// (EpdServiceConnector's component, ISDKClient's action, category and package). The returned
// instances hold what each stand-in recorded. It also declares the platform permissions the
// manifest requests, with their protection levels, as a device's framework would.
package stub

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PermissionInfo
import com.example.epdservice.USBConnectionService
import jp.co.welrirel.visualsolutions.idpiwb.sdk.SDKService
import jp.co.welrirel.visualsolutions.idpiwb.sdk.internal.ISDKClient
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StandIns(val epd: USBConnectionService, val sdk: SDKService)

private val PLATFORM_PERMISSIONS = mapOf(
    "android.permission.INTERNET" to PermissionInfo.PROTECTION_NORMAL,
    "android.permission.ACCESS_NETWORK_STATE" to PermissionInfo.PROTECTION_NORMAL,
    "android.permission.ACCESS_WIFI_STATE" to PermissionInfo.PROTECTION_NORMAL,
    "android.permission.WAKE_LOCK" to PermissionInfo.PROTECTION_NORMAL,
    "android.permission.ACCESS_FINE_LOCATION" to PermissionInfo.PROTECTION_DANGEROUS,
)

fun bindStandIns(application: Application): StandIns {
    PLATFORM_PERMISSIONS.forEach { (name, level) ->
        shadowOf(application.packageManager).addPermissionInfo(
            PermissionInfo().apply { this.name = name; protectionLevel = level }
        )
    }
    val epd = Robolectric.setupService(USBConnectionService::class.java)
    val epdIntent = Intent().setComponent(USBConnectionService.COMPONENT)
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
        epdIntent, USBConnectionService.COMPONENT, epd.onBind(epdIntent)
    )

    val sdk = Robolectric.setupService(SDKService::class.java)
    val sdkIntent = Intent(ISDKClient.SDK_SERVICE_ACTION)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .setPackage(ISDKClient.SDK_SERVICE_PACKAGE)
    val sdkComponent = ComponentName(ISDKClient.SDK_SERVICE_PACKAGE, SDKService::class.java.name)
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
        sdkIntent, sdkComponent, sdk.onBind(sdkIntent)
    )
    return StandIns(epd, sdk)
}
