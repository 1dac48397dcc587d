/*
 * Shared string keys, time values and a storage path. SPF_NAME names the preferences file that
 * SharePFTool opens in init.
 */
package com.solnodor.common.constant;

import android.os.Environment;

import java.io.File;

public class Constants {
    //SharedPreferences 文件名
    public static final String SPF_NAME = "TypeFace";

    public static final String LastFile = "LastFile";

    public static final String REAR_CAMERA = "rear_camera";

    public static final String PICTURE_SOUND = "picture_sound";

    public static final String AUTO_PICTURE = "auto_picture";

    public static final String INTENT = "intent";
    public static final String RESULT_CODE = "result_code";
    public static final String BLEDEVICE = "bledevice";
    public static final String POINT_PERSON = "pointPerson";

    public static final String ISFIRST = "isFirst";
    public static final String FINISH_REOCRD = "finish_record";

    /**
     * Written as a product so that the value, 300, reads as five times sixty.
     */
    public static final int TIME_60_5 = 60 * 5;
    public static final int TIME_60 = 60;
    public static final int TIME_30 = 30;
    public static final int TIME_15 = 15;
    public static final int TIME_10 = 10;

    // 模型文件目录
    public final static String MODEL_PATH = Environment.getExternalStorageDirectory() + File.separator + "FaceTracking";

}
