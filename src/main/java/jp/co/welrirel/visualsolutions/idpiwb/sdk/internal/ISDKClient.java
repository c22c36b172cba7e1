/*
 * Process-wide singleton that starts and binds the SDK service and holds the resulting ISDKService
 * proxy for the helper classes. connect stores the context, starts the service (as a foreground
 * service from Android O on) and binds it. The proxy is set only later, in onServiceConnected, so
 * getSDKInterface returns null until then, after disconnect, and after the service is lost.
 * Callbacks passed to addSdkConnectedCallback wait in a list. That list is drained when the
 * connection arrives, or on the caller's Looper if the service is already connected.
 */
package jp.co.welrirel.visualsolutions.idpiwb.sdk.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import jp.co.welrirel.visualsolutions.idpiwb.sdk.ISDKService;
import jp.co.welrirel.visualsolutions.idpiwb.sdk.SDKClient;

public class ISDKClient {
    private static final String TAG  = "SHSDK";
    public static final String SDK_SERVICE_PACKAGE = "jp.co.welrirel.visualsolutions.idpiwb.sdk";
    public static final String SDK_SERVICE_ACTION = "jp.co.welrirel.visualsolutions.idpiwb.sdk.SDKService";
    private static volatile ISDKClient instance;
    private ISDKService mSDKService;
    private boolean mBound;
    private Context mContext;
    public static ISDKClient getInstance(){
        // The class object is the single lock, for creating the instance and for the callback
        // list.
        synchronized (ISDKClient.class) {
            if (instance == null) {
                // 生成
                instance = new ISDKClient();
            }
        }
        return instance;
    }

    private ISDKClient() {

    }

    /**
     * Since isSDKServiceExist returns true, this always returns true once start and bind are
     * requested, whatever bindService reports.
     */
    public boolean connect(Context context){
        // Kept for the later bind and unbind calls, so connect must run before disconnect can
        // release anything.
        mContext = context;
        Log.i(TAG, "connect SDK Service");
        if (isSDKServiceExist()) {
            startSDKService();
            bindSDKService();
            return true;
        }
        return false;
    }

    /**
     * When already connected, pending callbacks run in a task posted to the calling thread's
     * Looper, so the calling thread must have one. The list is emptied before they run, so each
     * callback fires once.
     */
    public void addSdkConnectedCallback(SDKClient.OnSdkConnected callback){
        synchronized (ISDKClient.class) {
            onSdkConnectedCallbackList.add(callback);
        }
        // When the proxy is still null, the callback just waits in the list for onServiceConnected
        // to run it.
        if(mSDKService!=null){
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    synchronized (ISDKClient.class) {
                        if (!onSdkConnectedCallbackList.isEmpty()) {
                            // Run from a copy, the list emptied first, so a callback that adds
                            // another changes no list being iterated; that one gets its own task.
                            ArrayList<SDKClient.OnSdkConnected> callbacks = new ArrayList<>(onSdkConnectedCallbackList);
                            onSdkConnectedCallbackList.clear();
                            for (SDKClient.OnSdkConnected c : callbacks) {
                                c.onSdkConnected();
                            }
                        }
                    }
                }
            });
        }
    }
    public void disconnect(){
        Log.i(TAG, "disconnect SDK Service");
        if(mBound) {
            unbindSDKService();
        }
    }

    private void startSDKService(){
        Intent intent = new Intent();
        intent.setAction(SDK_SERVICE_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(SDK_SERVICE_PACKAGE);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mContext.startService(intent);
        } else {
            mContext.startForegroundService(intent);
        }
    }

    private void stopSDKService(){
        Intent intent = new Intent();
        intent.setAction(SDK_SERVICE_ACTION);
        intent.setPackage(SDK_SERVICE_PACKAGE);
        mContext.stopService(intent);
    }
    /**
     * Guarded by the class lock; each entry is removed just before it runs.
     */
    ArrayList<SDKClient.OnSdkConnected> onSdkConnectedCallbackList = new ArrayList<>();
    private void bindSDKService(){
        Intent intent = new Intent();
        intent.setAction(SDK_SERVICE_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(SDK_SERVICE_PACKAGE);
        // Records whether binding was accepted; when false, disconnect skips unbinding.
        mBound = mContext.bindService(intent, mSdkServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindSDKService(){
        // The binding stands from bindService on, before the connection arrives and after it is lost.
        if(mBound) {
            Intent intent = new Intent();
            intent.setAction(SDK_SERVICE_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage(SDK_SERVICE_PACKAGE);
            mContext.unbindService(mSdkServiceConnection);
            mBound = false;
            // Cleared here because Android does not call onServiceDisconnected for an unbind the
            // client requests itself, so helpers would otherwise keep a stale proxy.
            mSDKService = null;
        }
    }

    private boolean isSDKServiceExist(){
        return true;
    }
    public ISDKService getSDKInterface() {
            return mSDKService;

    }

    /**
     * True only between onServiceConnected and a disconnect or loss of the service.
     */
    public boolean isConnected(){
        return mSDKService!=null;
    }
    private ServiceConnection mSdkServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Set before the list is drained, so callbacks that call getSDKInterface already get
            // the proxy.
            mSDKService = ISDKService.Stub.asInterface(service);
            // ServiceConnection methods run on the main thread, so these callbacks run there while
            // the class lock is held.
            synchronized (ISDKClient.class){
                if(!onSdkConnectedCallbackList.isEmpty()){
                    // Run from a copy, the list emptied first, as in addSdkConnectedCallback.
                    ArrayList<SDKClient.OnSdkConnected> callbacks = new ArrayList<>(onSdkConnectedCallbackList);
                    onSdkConnectedCallbackList.clear();
                    for(SDKClient.OnSdkConnected c : callbacks){
                        c.onSdkConnected();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself remains (mBound stays true), so if the service comes back,
            // onServiceConnected runs again and restores the proxy.
            mSDKService = null;
        }
    };
}
