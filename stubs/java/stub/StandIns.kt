// Binds the stand-ins for the panel's EPD service and the maker's SDK service under Robolectric:
// both are created as services and their binders registered for the intents the app binds with
// (EpdServiceConnector's component, ISDKClient's action, category and package). The returned
// instances hold what each stand-in recorded.
package stub

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import com.example.epdservice.USBConnectionService
import jp.co.welrirel.visualsolutions.idpiwb.sdk.SDKService
import jp.co.welrirel.visualsolutions.idpiwb.sdk.internal.ISDKClient
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StandIns(val epd: USBConnectionService, val sdk: SDKService)

fun bindStandIns(application: Application): StandIns {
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
