/*
 * Singleton access to one private SharedPreferences file named by Constants.SPF_NAME. init must
 * run with a Context before any put method, because the put methods call spf.edit() without a null
 * check, and spf is static, so every caller shares it. The get methods instead return null, or
 * false for booleans, while spf is unset; otherwise they return the stored value or the given
 * default.
 */
package com.solnodor.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnodor.common.constant.Constants;

/**
 * SharedPreferences 工具类
 */
public class SharePFTool {

    private static SharedPreferences spf; // 保存本地的键值对
    public static volatile SharePFTool sharePFTool;

    /**
     * 单例模式
     * @return 返回当前实例
     */
    public static SharePFTool getInstance(){
        // Double-checked locking: the volatile field keeps other threads from seeing a half-built
        // instance.
        if(sharePFTool == null){
            synchronized (SharePFTool.class){
                if(sharePFTool == null){
                    sharePFTool = new SharePFTool();
                }
            }
        }
        return sharePFTool;
    }

    /**
     * 私有化构造方法
     */
    private SharePFTool(){}

    public static void init(Context context) {
        // Can be called again; each call replaces the shared file handle for all callers.
        spf = context.getSharedPreferences(Constants.SPF_NAME, Context.MODE_PRIVATE);
    }


    /**
     * @Description 获取对应键的值
     * @param key   键名
     * @return   返回对应键名的值
     */
    public String getValueByKey(String key) {
        // A missing key gives an empty string, unlike the null returned when init has not run.
        if (spf != null)
            return spf.getString(key, "");

        return null;
    }

    public String getValueByKey(String key,String def) {
        if (spf != null)
            return spf.getString(key, def);

        return null;
    }

    /**
     * @Description 添加键值对
     * @param key  键名
     * @param value  键值
     */
    public void putValue(String key, String value) {
        SharedPreferences.Editor editor = spf.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void putIntValue(String key, int value) {
        SharedPreferences.Editor editor = spf.edit();
        editor.putInt(key, value);
        // Unlike the other writers, this one uses commit, which writes synchronously and blocks
        // the caller until the disk write finishes.
        editor.commit();
    }

    public Integer getIntValueByKey(String key,int def) {
        if (spf != null)
            return spf.getInt(key, def);

        return null;
    }

    public void putBooleanValue(String key, boolean value) {
        SharedPreferences.Editor editor = spf.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }


    public boolean getBooleanValueByKey(String key,boolean def) {
        if (spf != null)
            return spf.getBoolean(key, def);

        return false;
    }

    public void putLongValue(String key,long value) {
        SharedPreferences.Editor editor = spf.edit();
        editor.putLong(key, value);
        editor.apply();
    }
    public Long getLongValueByKey(String key,long def) {
        if (spf != null)
            return spf.getLong(key, def);

        return null;
    }


    /**
     * @Description 根据key移除值或移除key-value
     * @param key 键名
     */
    public void removeSPFKey(String key) {
        SharedPreferences.Editor editor = spf.edit();
        editor.remove(key);
        editor.apply();
    }


}
