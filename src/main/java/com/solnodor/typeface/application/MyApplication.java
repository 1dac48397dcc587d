/*
 * When the process starts, initialises the shared-preferences helper, the media player helper and
 * the BLE manager with this application, and keeps two static device fields.
 */
package com.solnodor.typeface.application;

import android.app.Application;
import android.os.Build;

import com.clj.fastble.BleManager;
import com.solnodor.common.util.SharePFTool;
import com.solnodor.typeface.util.MediaPlayerUtil;

public class MyApplication extends Application {
    /**
     * 云台MAC地址的第一个字节, 连接时设置, 决定跟随算法
     */
    public static int deviceMac;
    /**
     * 本机型号
     */
    public static String deviceModel = Build.MODEL;

    @Override
    public void onCreate() {
        super.onCreate();
        SharePFTool.init(this);
        MediaPlayerUtil.init(this);
        BleManager.getInstance().init(this);
    }
}
