package jp.co.welrirel.visualsolutions.idpiwb.sdk;

import android.content.Context;

import jp.co.welrirel.visualsolutions.idpiwb.sdk.internal.ISDKClient;

/**
 * Entry point to the SDK service: connects through ISDKClient and runs a callback once the
 * service interface is available to the helpers.
 */
public class SDKClient {
    private static final SDKClient instance = new SDKClient();

    public interface OnSdkConnected {
        void onSdkConnected();
    }

    public static SDKClient getInstance() {
        return instance;
    }

    private SDKClient() {

    }

    /**
     * The callback is queued before binding so that the connection runs it once. When already
     * connected it is posted to the calling thread's Looper instead (see
     * ISDKClient.addSdkConnectedCallback).
     */
    public void connect(Context context, OnSdkConnected callback) {
        ISDKClient client = ISDKClient.getInstance();
        client.addSdkConnectedCallback(callback);
        if (!client.isConnected()) {
            client.connect(context);
        }
    }
}
