// Stand-in contract for the maker SDK service's install callback, written from the app's callers
// (ISystemHelper).
package jp.co.welrirel.visualsolutions.idpiwb.sdk;

interface ISDKInstallApkSilentCallback {
    void onComplete(boolean result);
}
