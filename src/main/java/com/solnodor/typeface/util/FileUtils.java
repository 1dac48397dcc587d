/*
 * Picks a new, unused photo file name in the public DCIM/Camera folder.
 */
package com.solnodor.typeface.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 照片的保存文件：DCIM/Camera/IMG_时间戳.jpg（目录不存在时创建），相册只列出路径含 "/Camera/" 的图片。
     * Only the File is made; the caller writes it.
     */
    public static File getOutputMediaFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // The result of mkdirs is not checked; the file is returned either way.
        dir.mkdirs();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
        long time = System.currentTimeMillis();
        File file;
        // Each clash moves the time stamp on by one millisecond: if a name ending _123 exists, the
        // next try ends _124.
        do {
            file = new File(dir, "IMG_" + format.format(new Date(time++)) + ".jpg");
        } while (file.exists());
        return file;
    }
}
