/*
 * A global mutable flag, false by default, that any class can read or set without synchronization.
 */
package com.solnodor.typeface.util;

/**
 * 描述:用来记录Activity当前显示的是横屏还是竖屏模式
 */
public class FaceConstant {
    public static boolean ACTIVITY_MODE_LANDSCAPE = false;
}
