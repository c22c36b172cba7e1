package jp.co.welrirel.visualsolutions.idpiwb.sdk.sysetm;

import jp.co.welrirel.visualsolutions.idpiwb.sdk.interfaces.Callback;
import jp.co.welrirel.visualsolutions.idpiwb.sdk.internal.ISystemHelper;

/**
 * 系统级：安装应用、升级
 */

public class SystemHelper {
    /**
     * Each SystemHelper creates and owns its own ISystemHelper; every method here only forwards to
     * it, so arguments are passed on unchecked.
     */
    private ISystemHelper mISystemHelper = new ISystemHelper();

    /**
     * 重启
     */
    public void reboot() {
        mISystemHelper.reboot();
    }

    /**
     * 设置系统时间
     * @param year 年
     * @param month 月
     * @param day 日
     * @param hour 时
     * @param minute 分
     * @param second 秒
     * @return 结果
     */
    public boolean setSystemTimeClock(int year, int month, int day, int hour, int minute, int second) {
        return mISystemHelper.setSystemTimeClock(year, month, day, hour, minute, second);
    }

    /**
     * 静默安装
     * @param path 安装包地址
     * @return 结果
     */
    public boolean installApkSilent(String path) {
        return mISystemHelper.installApkSilent(path);
    }

    /**
     * 静默安装
     * @param path     apk文件路径
     * @param callback 完成回调
     * @return 结果
     */
    public boolean installApkSilent(final String path, final Callback<Boolean> callback) {
        // The immediate return value and the Boolean given to callback both come from the
        // delegate.
        return mISystemHelper.installApkSilent(path, callback);
    }

    /**
     * 截屏
     * @param name     图片名称
     * @param callback 回调
     */
    public void saveScreenCapture(String name, Callback<String> callback) {
        // Any result reaches the caller only through callback.
        mISystemHelper.saveScreenCapture(name, callback);
    }
}
