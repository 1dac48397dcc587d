/*
 * Loads the device's camera media and sends one file to Douyin. A load queries MediaStore for
 * images whose path contains /Camera/ and for .mp4 videos under /Camera/ or /TypeFace/. It merges
 * both into one list and sorts it newest first by each file's last-modified time. It then reports
 * through the callback, success first and then onFinish, all before returning. Sharing builds a
 * send intent aimed only at the Douyin package and carrying a FileProvider URI, and reports true
 * when no activity can receive it.
 */
package com.solnodor.typeface.ui.pictureActivity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.solnodor.common.listener.IBaseModelCallback;
import com.solnodor.typeface.javabean.PictureBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Mvp中的Model层完成
 * 负责数据存取和获取 功能函数的实现
 */
public class PictureModelImpl extends Activity implements PictureContract.IPictureModel {
    /**
     * Reused across loads, and this same object is what the callback receives, so a later load
     * changes the list the caller holds.
     */
    private List<PictureBean> mPicList = new ArrayList<>();
    /**
     * Package name the share intent is restricted to.
     */
    private static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    /**
     * Authority of the FileProvider declared in the manifest.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.solnodor.typeface.fileprovider";

    @Override
    public void getPhotoImages(Context mContext, IBaseModelCallback<List<PictureBean>> callback) {
        // Cleared first so that repeated loads do not duplicate entries.
        mPicList.clear();
        mPicList.addAll(initPicture(mContext));
        mPicList.addAll(initVideo(mContext));
        // Sorts newest first: create times 300, 100 and 200 come out as 300, 200, 100.
        // Collections.sort is stable, so equal times keep images ahead of videos.
        Collections.sort(mPicList, new Comparator<PictureBean>() {
            @Override
            public int compare(PictureBean o1, PictureBean o2) {
                // Compares rather than subtracting, since a long difference cast to int could
                // overflow and flip the order.
                return o1.getCreateTime() > o2.getCreateTime() ? -1 : (o1.getCreateTime() < o2.getCreateTime()) ? 1 : 0;
            }
        });
        // Success is sent before onFinish because the view builds its adapter in onFinish from the
        // list it just received.
        callback.getDataSuccess(mPicList);
        callback.onFinish();
    }

    private List<PictureBean> initPicture(Context mContext) {
        List<PictureBean> list = new ArrayList<PictureBean>();

        //1.得到ContentResolver对象
        ContentResolver cr = mContext.getContentResolver();
        //2.得到Cursor 获取手机SD卡里照片的信息
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        //3.循环遍历
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            //获取图片的名称
            String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
            //获取图片的路径
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            //获取图片的大小
            int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
            // Keeps only images from camera folders. The time comes from the file itself, and
            // File.lastModified gives 0 for a missing file, so such entries sort last.
            if (path.contains("/Camera/")) {
                PictureBean info = new PictureBean();
                info.setId(id);
                info.setName(name);
                info.setPath(path);
                info.setCreateTime(new File(path).lastModified());
                list.add(info);
            }
        }
        cursor.close();
        return list;
    }

    private List<PictureBean> initVideo(Context mContext) {
        List<PictureBean> list = new ArrayList<>();
        String[] thumbCols = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATA,
                MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE,
                MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.TITLE};
        //筛选所有的mp4格式的视频
        String videoSelection = MediaStore.Video.Media.DATA + " like ?";
        String[] videoSelectionArgs = new String[]{"%.mp4"};
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, thumbCols, videoSelection, videoSelectionArgs, MediaStore.Files.FileColumns.TITLE);
        while (cursor.moveToNext()) {
            PictureBean bean = new PictureBean();
            bean.setType(PictureBean.VIDEO);
            int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            if (nameIndex != -1) bean.setName(cursor.getString(nameIndex));
            // The same DATA column fills both urlPath and path, and urlPath decides the folder
            // filter.
            String urlPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            bean.setUrlPath(urlPath);
            int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            if (pathIndex != -1) bean.setPath(cursor.getString(pathIndex));

            // Videos are taken from camera folders and from the TypeFace folder; images are taken
            // from camera folders alone.
            if (urlPath.contains("/Camera/") || urlPath.contains("/TypeFace/")) {
                bean.setCreateTime(new File(urlPath).lastModified());
                list.add(bean);
            }


        }
        cursor.close();

        return list;
    }

    @Override
    public void showImageToDouYin(Activity mActivity, int type, String path, IBaseModelCallback<Boolean> callback) {
        // 分享到抖音: the file goes to the Douyin app through the system share, readable there
        // through this app's FileProvider; true reports that Douyin is not installed.
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Limits the intent to Douyin, so the activity query below is empty exactly when nothing
        // there can accept it.
        intent.setPackage(DOUYIN_PACKAGE);
        intent.setType(type == PictureBean.VIDEO ? "video/*" : "image/*");
        // Douyin reads the file through a content URI. FileProvider.getUriForFile throws
        // IllegalArgumentException for a path outside the provider's configured roots.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mActivity, FILE_PROVIDER_AUTHORITY, new File(path)));
        // The read grant lets Douyin open the URI; NEW_TASK starts it in its own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking first avoids the ActivityNotFoundException that startActivity would throw.
        if (mActivity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            callback.getDataSuccess(true);
            return;
        }
        mActivity.startActivity(intent);
        callback.getDataSuccess(false);
    }
}
