/*
 * Forwards system operations (reboot, clock setting, silent APK install and screen capture) to the
 * SDK service proxy from the ISDKClient singleton, fetching it again before each call. Without a
 * connection, the boolean methods return false and the void ones do nothing. RemoteException is
 * rethrown as RuntimeException. For the two asynchronous operations, the caller's Callback is kept
 * in a field and a Binder stub is passed to the service. The stub's completion method takes the
 * callback, clears the field and invokes it. Each instance has one slot per operation, so a
 * request made before the previous one completes replaces its callback.
 */
package jp.co.welrirel.visualsolutions.idpiwb.sdk.internal;

import android.os.RemoteException;
import android.util.Log;

import jp.co.welrirel.visualsolutions.idpiwb.sdk.ISDKInstallApkSilentCallback;
import jp.co.welrirel.visualsolutions.idpiwb.sdk.ISDKScreenCaptureCallback;
import jp.co.welrirel.visualsolutions.idpiwb.sdk.ISDKService;
import jp.co.welrirel.visualsolutions.idpiwb.sdk.interfaces.Callback;

/**
 * <h2>システムを操作するComponent</h2>
 *
 * 再起動やアプリのインストールなどに使用します。
 */
public class ISystemHelper {
    private static final String TAG  = "SHSDK";
    /**
     * Set by saveScreenCapture and cleared when the capture completes.
     */
    Callback<String> saveScreenCaptureCallback;
    Callback<Boolean> installApkSilentCallback;
    ISDKService mSDKService;

    public ISystemHelper(){
        mSDKService = ISDKClient.getInstance().getSDKInterface();
    }
    public void reboot(){
        mSDKService = ISDKClient.getInstance().getSDKInterface();
        // Without braces, this if guards the whole try statement, so a missing service skips the
        // call entirely.
        if(mSDKService!=null)
            try {
                mSDKService.reboot();
            }catch(RemoteException ex){
                throw new RuntimeException(ex);
            }
    }
    public boolean setSystemTimeClock(int year,  int month, int day, int hour, int minute, int second){
        mSDKService = ISDKClient.getInstance().getSDKInterface();
        if(mSDKService!=null) {
            try {
                // The six values go to the service unchanged; the result is the service's own
                // boolean.
                return mSDKService.setSystemTimeClock(year, month, day, hour, minute, second);
            } catch (RemoteException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            return false;
        }
    }

    public boolean installApkSilent(String apkPath){
        mSDKService = ISDKClient.getInstance().getSDKInterface();
        if(mSDKService!=null) {
            try {
                return mSDKService.installApkSilent(apkPath);
            } catch (RemoteException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            return false;
        }
    }
    public boolean installApkSilent(String apkPath, Callback<Boolean> callback){
        mSDKService = ISDKClient.getInstance().getSDKInterface();
        if(mSDKService!=null) {
            try {
                // Stored before the remote call, so a completion that arrives at once already
                // finds the callback.
                this.installApkSilentCallback = callback;
                // The return value is the service's immediate answer; the install result comes
                // later through onComplete.
                return mSDKService.installApkSilentWithCallback(apkPath, mSDKInstallApkSilentCallback);
            } catch (RemoteException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            return false;
        }
    }
    /**
     * When not connected, the callback is never stored and is never called.
     */
    public void saveScreenCapture(String path, Callback<String> callback){
        mSDKService = ISDKClient.getInstance().getSDKInterface();
        if(mSDKService != null) {
            try {
                this.saveScreenCaptureCallback = callback;
                mSDKService.saveScreenCapture(path, mSDKScreenCaptureCallback);
            } catch (RemoteException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
    /**
     * Calls into this stub from another process run on a Binder thread, so the caller's Callback
     * runs off the main thread.
     */
    ISDKScreenCaptureCallback.Stub mSDKScreenCaptureCallback = new ISDKScreenCaptureCallback.Stub() {
        @Override
        public void onScreenCaptureComplete(String resultFilePath) throws RemoteException {
            Log.i(TAG, "onScreenCaptureComplete :"+resultFilePath);
            if(saveScreenCaptureCallback != null){
                // Cleared before use so that a repeated completion is not delivered twice, and a
                // capture that the callback starts keeps its own callback.
                Callback<String> callback = saveScreenCaptureCallback;
                saveScreenCaptureCallback = null;
                callback.call(resultFilePath);
            }
        }
    };
    /**
     * Same pattern as the screen-capture stub: take the stored callback, clear the field, then
     * deliver the boolean result.
     */
    ISDKInstallApkSilentCallback.Stub mSDKInstallApkSilentCallback = new ISDKInstallApkSilentCallback.Stub() {
        @Override
        public void onComplete(boolean result) throws RemoteException {
            Log.i(TAG, "onInstallApkSilentComplete : "+result);
            if(installApkSilentCallback != null){
                // Cleared before use, so an install that the callback starts keeps its own callback.
                Callback<Boolean> callback = installApkSilentCallback;
                installApkSilentCallback = null;
                callback.call(result);
            }
        }
    };
}
