// Stand-in contract for the maker SDK service's screen capture callback, written from the app's
// callers (ISystemHelper).
package jp.co.welrirel.visualsolutions.idpiwb.sdk;

interface ISDKScreenCaptureCallback {
    void onScreenCaptureComplete(String resultFilePath);
}
