/*
 * Forwards EPD display, sleep and sleepability calls to the ISDKService proxy held by the
 * ISDKClient singleton. Each method fetches the proxy again before calling it, so the field
 * follows connects and disconnects. With no proxy, sendImage returns false and the other two do
 * nothing. RemoteException is wrapped in RuntimeException, so callers handle no checked exception.
 */
package jp.co.welrirel.visualsolutions.idpiwb.sdk.internal;

import android.os.RemoteException;

import jp.co.welrirel.visualsolutions.idpiwb.sdk.ISDKService;

/**
 * <h2>EPDを操作するComponent</h2>
 *
 * EPDに画像を表示したり、EPD画面表示クリアなどの制御に使用します。
 */
public class IEpdHelper {
    private static final String TAG  = "SHSDK";
    ISDKService mSDKService;

    public IEpdHelper(){
        mSDKService = ISDKClient.getInstance().getSDKInterface();
    }

    public boolean sendImage(String fileName, int updateMode){
        boolean r;
        // Fetched again here because the value cached by the constructor is null if this object
        // was made before the connection arrived.
        mSDKService = ISDKClient.getInstance().getSDKInterface();
        if (mSDKService != null) {
            try {
                r = mSDKService.epdSendImage(fileName, updateMode);
            }catch (RemoteException ex){
                throw new RuntimeException(ex);
            }
        }else{
            r = false;
        }
        return r;
    }
    public void sleep(int seconds){
        mSDKService = ISDKClient.getInstance().getSDKInterface();
        if (mSDKService!=null) {
            try {
                mSDKService.epdGoToSleep(seconds);
            }catch (RemoteException ex){
                throw new RuntimeException(ex);
            }
        }
    }
    public void setSleepable(boolean sleepable){
        mSDKService = ISDKClient.getInstance().getSDKInterface();
        if (mSDKService!=null) {
            try {
                mSDKService.epdSetSleepable(sleepable);
            }catch (RemoteException ex){
                throw new RuntimeException(ex);
            }
        }
    }

}
