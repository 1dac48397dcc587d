/*
 * Thin wrappers over android.util.Log that drop every message while isOpened is false. The
 * one-argument forms log under the fixed tag PPS, and the two-argument forms log under the
 * caller's tag.
 */
package com.solnodor.common.util;

import android.util.Log;

public class LogUtil {
    private static String TAG = "PPS";
    private static boolean isOpened = true;

    public static void e(String tag, String msg) {
        if(isOpened){
            Log.e(tag, msg);
        }
    }

    public static void e(String msg) {
        if(isOpened){
            Log.e(TAG, msg);
        }
    }


    public static void d(String tag, String msg) {
        if(isOpened){
            Log.d(tag, msg);
        }
    }

    public static void d(String msg) {
        if(isOpened){
            Log.d(TAG, msg);
        }
    }

    public static void i(String tag, String msg) {
        if(isOpened){
            Log.i(tag, msg);
        }
    }

    /**
     * Appends tx by string concatenation, so a null tx prints as "null".
     */
    public static void i(String tag, String msg, Object tx) {
        if(isOpened){
            Log.i(tag, msg + tx);
        }
    }

    public static void i(String msg) {
        if(isOpened){
            Log.i(TAG, msg);
        }
    }
}
