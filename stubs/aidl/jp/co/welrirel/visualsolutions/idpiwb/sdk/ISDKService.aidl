// Stand-in contract for the maker SDK service, written from the app's callers (IEpdHelper,
// ISystemHelper).
package jp.co.welrirel.visualsolutions.idpiwb.sdk;

import jp.co.welrirel.visualsolutions.idpiwb.sdk.ISDKInstallApkSilentCallback;
import jp.co.welrirel.visualsolutions.idpiwb.sdk.ISDKScreenCaptureCallback;

interface ISDKService {
    boolean epdSendImage(String fileName, int updateMode);
    void epdGoToSleep(int seconds);
    void epdSetSleepable(boolean sleepable);
    void reboot();
    boolean setSystemTimeClock(int year, int month, int day, int hour, int minute, int second);
    boolean installApkSilent(String apkPath);
    boolean installApkSilentWithCallback(String apkPath, ISDKInstallApkSilentCallback callback);
    void saveScreenCapture(String path, ISDKScreenCaptureCallback callback);
}
