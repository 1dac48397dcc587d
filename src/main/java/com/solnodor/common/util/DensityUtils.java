/*
 * Converts dp and sp to pixels with the context's display metrics.
 */
package com.solnodor.common.util;

import android.content.Context;

/**
 * 尺寸转换工具类
 */
public class DensityUtils {

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds: 10 dp at density 2.75 gives 27.5 + 0.5, cast to 28.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float sp2px(Context context, float spValue) {
        return spValue * context.getResources().getDisplayMetrics().scaledDensity;
    }
}
