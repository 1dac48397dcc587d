/*
 * Static helpers for runtime permissions. They find which permissions are not yet granted and
 * request those. When the user refuses, they show a dialog that can open the app's system settings
 * page or close the activity. requestPermission builds on checkPermission; the grant result goes
 * to the activity's onRequestPermissionsResult with the given request code and is not returned
 * here.
 */
package com.solnodor.typeface.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solnodor.typeface.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionTool  {


        /**
         * 检测权限，返回需要检测的权限列表
         *
         * @param context     context
         * @param permissions 权限列表
         * @return 需要授权的权限列表
         */
        public static String[] checkPermission(Context context, String... permissions) {
            List<String> list = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    list.add(permission);
                }
            }
            return list.toArray(new String[list.size()]);
        }

        /**
         * 是否开启权限，权限一次检测一个
         *
         * @param context    context
         * @param permission permission
         */
        public static boolean checkPermission(Context context, String permission) {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }


        /**
         * 检测是否授权，没有授权时会申请
         *
         * @param activity    activity
         * @param permissions permissions
         * @param requestCode requestCode
         */
        public static boolean requestPermission(Activity activity, String[] permissions, int requestCode) {

            String[] strs = checkPermission(activity, permissions);

            if (null != strs && strs.length > 0) {
                ActivityCompat.requestPermissions(activity, strs, requestCode);
                return false;
            }
            return true;
        }

        /**
         * 打开应用详情设置页
         */
        public static void openPermissionDenity(Context context) {
            Intent intent = new Intent();
            intent.setAction(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package name is fixed in the string rather than taken from the context.
            Uri uri = Uri.parse("package:" + "com.solnodor.typeface");
            intent.setData(uri);
            context.startActivity(intent);
        }

        /**
         * 显示弹窗
         */
        public static void showDialog(final Context context, String message,
                                       final Activity activity,final boolean isFinish){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.tips));
            builder.setMessage(message);

            builder.setPositiveButton(context.getResources().getString(R.string.go_to), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openPermissionDenity(context);
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isFinish) {
                        activity.finish();
                    }
                }
            });
            builder.show();
        }
    }
