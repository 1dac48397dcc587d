/*
 * Reads this app's installed version name from the package manager and hands it, or the lookup's
 * error message, to the callback.
 */
package com.solnodor.typeface.ui.welcomactivity;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 版本检测: 读取本应用安装的版本名
 */
public class WelcomeModelImpl implements WelcomeContract.IWelcomeModel {

    @Override
    public void checkVersion(Context mContext, IVersionBaseModelCallback<Boolean> callback) {
        try {
            String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            callback.getVersionSuccess(version);
        } catch (PackageManager.NameNotFoundException e) {
            callback.getDataFailed(e.getMessage());
        }
        // onFinish runs after the success call and after the failure call alike.
        callback.onFinish();
    }
}
