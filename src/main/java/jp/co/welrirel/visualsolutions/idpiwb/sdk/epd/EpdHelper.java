/*
 * Public entry point for the EPD display: each call is forwarded to an IEpdHelper, which reaches
 * the remote SDK service through the shared ISDKClient singleton. It also declares the result
 * codes and two action strings. When the SDK service is not connected, sendImage returns false and
 * sleep and setSleepable do nothing. A RemoteException from the service reaches the caller as an
 * unchecked RuntimeException.
 */
package jp.co.welrirel.visualsolutions.idpiwb.sdk.epd;

import jp.co.welrirel.visualsolutions.idpiwb.sdk.internal.IEpdHelper;

/**
 * <h2>EPDを操作するComponent</h2>
 *
 * EPDに画像を表示したり、EPD画面表示クリアなどの制御に使用します
 */
public class EpdHelper {
    /** PGM転送成功応答 */
    public static final int RST_SUCCESS                    = 0;
    /** ZIGBEEホストが通信していない。 */
    public static final int RST_T1000_NOT_CONNECTED        = -100;
    /** 画像ファイルなし */
    public static final int RST_FILE_NOT_EXIST             = -101;
    /** 画像ファイルの内容が誤り */
    public static final int RST_FILE_NOT_IMAGE             = -102;
    /** 画像ファイルがJPG, PNG, GIF, PBMではない */
    public static final int RST_DECODE_FAILED              = -103;
    /** PPMファイルの保存に失敗しました */
    public static final int RST_SAVE_PPM_FAILED            = -107;
    /** PGMファイルの生成に失敗しました */
    public static final int RST_RENDER_PGM_FAILED          = -108;
    /** PGMファイル生成のタイムアウトです */
    public static final int RST_RENDER_PGM_TIMEOUT         = -109;
    /** ディザ補正で失敗しました */
    public static final int RST_DITHER_ERROR               = -110;
    /** EPDの動作温度範囲より高い */
    public static final int RST_EPD_TEMPERATURE_HIGH       = -111;
    /** EPDの動作温度範囲より低い */
    public static final int RST_EPD_TEMPERATURE_LOW        = -112;


    /**
     * Both action strings are exposed through the static getters below, so they can be read
     * without creating an EpdHelper.
     */
    private static final String STRING_WAKEUP_ACTION = "android.epdservice.action.RSP_WAKEUP";
    private static final String STRING_RESULT_SENDIMAGE_ACTION = "android.epdservice.action.RSP_SENDIMAGE";
    private IEpdHelper mIEpdHelper;

    public EpdHelper(){
        // Creating the helper here costs nothing lasting, because it looks up the service again on
        // every call. An EpdHelper built before the SDK connects therefore still works once the
        // connection arrives.
        mIEpdHelper = new IEpdHelper();
    }

    public static String getActionStringSendimageResult(){
        return STRING_RESULT_SENDIMAGE_ACTION;
    }
    public static String getActionStringWakeup(){
        return STRING_WAKEUP_ACTION;
    }

    /**
     * 画像の表示
     *
     * @param fileName      送信する画像ファイル名，JPG, PNG, GIF, PBMに対応します
     * @param updateMode    0: 完全更新，1: 部分更新。基本は0を推奨です。1の使用は推奨しません
     * @return  true:成功
     */
    public boolean sendImage(String fileName, int updateMode){
        // Returns false without reaching the service when none is connected, so false can mean
        // either a failed display or no connection.
        return mIEpdHelper.sendImage(fileName,updateMode);

    }

    /**
     * スリープ
     *
     * @param seconds 移行後にスリープするまでの時間 (単位：秒)
     */
    public void sleep(int seconds){
        // Does nothing when the service is not connected.
        mIEpdHelper.sleep(seconds);
    }

    /**
     * 記事や画像の一覧表示の時など、スリープさせてほしくないときに利用
     *
     * @param sleepable trueの場合slepble
     */
    public void    setSleepable(boolean sleepable){
        mIEpdHelper.setSleepable(sleepable);
    }
}
