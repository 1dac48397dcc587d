/*
 * Runs the launch screen: the first run shows a user-agreement dialog, and every run then checks
 * the version and opens the camera screen. initMvpData reads the screen size and a first-run flag
 * from preferences. Accepting the dialog saves the flag, dismisses it and requests runtime
 * permissions. Every path after that reaches initFaceData, which asks the presenter for the
 * version. The presenter calls start(), which shows a loading spinner through the handler, and
 * then checkVersionSuccess. That hides the spinner, marks isOnFinish and opens the camera screen
 * after one second; onPause then closes this screen.
 */
package com.solnodor.typeface.ui.welcomactivity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.databinding.DataBindingUtil;

import com.solnodor.base.activity.BaseMvpActivity;
import com.solnodor.common.constant.Constants;
import com.solnodor.common.util.LogUtil;
import com.solnodor.common.util.SharePFTool;
import com.solnodor.typeface.R;
import com.solnodor.typeface.databinding.ActivityWelcomeBinding;
import com.solnodor.typeface.databinding.ShowUserDialogBinding;
import com.solnodor.typeface.ui.UserActivity.ChinesePrivacyPolicyWebViewActivity;
import com.solnodor.typeface.ui.UserActivity.ChineseUserWebViewActivity;
import com.solnodor.typeface.ui.UserActivity.EnglishPrivacyPolicyWebViewActivity;
import com.solnodor.typeface.ui.UserActivity.EnglishUserWebViewActivity;
import com.solnodor.typeface.ui.cameraActivity.CameraActivity;
import com.solnodor.typeface.util.MyTextUtils;
import com.solnodor.typeface.util.PermissionTool;

/**
 * 欢迎界面 + 控制管理
 */
public class WelcomeActivity extends BaseMvpActivity<ActivityWelcomeBinding, WelcomeContract.IWelcomeView, WelcomePresenterImpl> implements WelcomeContract.IWelcomeView {
    /**
     * Dialog binding shared with setUserInfoState; it is set only in showUserDialog, so
     * setUserInfoState must not run before that.
     */
    private ShowUserDialogBinding binding;
    /**
     * Screen size in pixels, used to size the agreement dialog.
     */
    private int phoneWidth;
    private int phoneHeight;

    /**
     * Set once the version check succeeds; from then on, leaving the screen finishes it.
     */
    private boolean isOnFinish = false;

    private boolean isFirst = true;
    /**
     * 291 is both the permission request code and the handler's show-loading message.
     */
    private static final int PERMISSION_CODE = 291;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_welcome;
    }


    @Override
    protected WelcomePresenterImpl initPresenter() {
        return new WelcomePresenterImpl();
    }

    @Override
    protected void initMvpData() {
        super.initMvpData();

        // Needed before checkVersion, since the presenter passes this context to the model.
        mPresenter.setContext(mContext);
        //  获取手机的宽高 ---  分辨率
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(displayMetrics);
        phoneWidth = displayMetrics.widthPixels;
        phoneHeight = displayMetrics.heightPixels;

        //判断是否第一次
        isFirst = SharePFTool.getInstance().getBooleanValueByKey(Constants.ISFIRST, true);
        // The first launch must pass the agreement dialog; later launches go straight to the
        // version check.
        if (isFirst) {
            showUserDialog(isFirst);
        } else {
            initFaceData();
        }


    }

    // #################用户协议#################

    public void showUserDialog(boolean isShow) {
        // A new dialog is built on each call; the listeners below close over this instance.
        Dialog userDialog = new Dialog(mContext, R.style.dialog);
        binding = DataBindingUtil.inflate(LayoutInflater.from(mContext), R.layout.show_user_dialog, null, true);
        // isShow also decides, further down, which children stay visible and whether the dialog
        // can be cancelled.
        if (isShow) {
            binding.topview.setBackgroundResource(R.drawable.usetinfo_top_bg);
        } else {
            binding.topview.setBackgroundResource(R.drawable.faceback_bg);
        }
        binding.mContent.setText(R.string.user_agreement);
        // Cancel closes the whole launch screen, so the app goes no further without agreement.
        binding.mCancelText.setOnClickListener((v) -> {
            finish();
        });
        // The accept button starts disabled and is enabled only once the checkbox is ticked.
        binding.mShowText.setFocusable(false);
        binding.mShowText.setEnabled(false);
        MyTextUtils.getBuilder().click(getResources().getString(R.string.user_agreement), getResources().getColor(R.color.blue), new MyTextUtils.OnClickListener() {
            @Override
            public void onClick(int flag) {
                // flag 0 opens the user agreement page and flag 1 the privacy policy page, each in
                // Chinese or English according to isZh.
                switch (flag) {
                    case 0:
                        if (MyTextUtils.isZh(mContext)) {
                            Intent intent = new Intent(mContext, ChineseUserWebViewActivity.class);
                            mContext.startActivity(intent);
                        } else {
                            Intent intent = new Intent(mContext, EnglishUserWebViewActivity.class);
                            mContext.startActivity(intent);
                        }
                        break;
                    case 1:
                        if (MyTextUtils.isZh(mContext)) {
                            Intent intent = new Intent(mContext, ChinesePrivacyPolicyWebViewActivity.class);
                            mContext.startActivity(intent);
                        } else {
                            Intent intent = new Intent(mContext, EnglishPrivacyPolicyWebViewActivity.class);
                            mContext.startActivity(intent);
                        }
                        break;
                }
            }
        }, getResources().getString(R.string.user_agreement_title), getResources().getString(R.string.privacy_policy)).clickInto(binding.mContent);


        // Ticking enables the accept button and greys the continue text; unticking reverses both.
        binding.userCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                setUserInfoState(true, R.color.text_hint_color);
            } else {
                setUserInfoState(false, R.color.white);
            }
        });
        // With the box unticked, the first tap only ticks it; a second tap accepts.
        binding.continueTv.setOnClickListener((v) -> {
            if (binding.userCheck.isChecked()) {
                //保存
                SharePFTool.getInstance().putBooleanValue(Constants.ISFIRST, false);
                userDialog.dismiss();
                requestPermission();

            } else {
                binding.userCheck.setChecked(true);
                setUserInfoState(true, R.color.text_hint_color);
            }
        });
        binding.mShowText.setOnClickListener((v) -> {
            //保存
            SharePFTool.getInstance().putBooleanValue(Constants.ISFIRST, false);
            userDialog.dismiss();
            requestPermission();
        });
        // Hides every child after the first three; with five children, indexes 3 and 4 become
        // GONE.
        if (!isShow) {
            int childCount = binding.parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (i > 2) {
                    binding.parent.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }
        // On first run, neither back nor a tap outside can close the dialog.
        userDialog.setCancelable(!isShow);
        userDialog.setCanceledOnTouchOutside(!isShow);

        userDialog.setContentView(binding.getRoot());
        // Shown before its window attributes are changed, and the new size is applied afterwards.
        userDialog.show();
        WindowManager.LayoutParams layoutParams = userDialog.getWindow().getAttributes();
        // A 1080 x 2340 screen gives a dialog 864 wide and 865 high, since 2340 * 0.37 = 865.8 is
        // cut to 865 by the cast.
        layoutParams.width = (int) (phoneWidth * 0.8);
        layoutParams.height = (int) (phoneHeight * 0.37);
        userDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * state sets whether the accept button is enabled, clickable and focusable, and picks its
     * background; color is for the continue text.
     */
    private void setUserInfoState(boolean state, int color) {
        binding.mShowText.setFocusable(state);
        binding.mShowText.setEnabled(state);
        binding.mShowText.setClickable(state);
        if (state) {
            binding.mShowText.setBackgroundResource(R.drawable.sure_btn_bg);
        } else {
            binding.mShowText.setBackgroundResource(R.drawable.sure_btn_unbg);
        }
        binding.continueTv.setTextColor(getResources().getColor(color));

    }



    // ######################权限相关########################
    private void requestPermission() {
        // Runtime permission requests exist only from API 23 on; older versions go straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.RECORD_AUDIO
            };
            boolean b = PermissionTool.requestPermission(this, permissions, PERMISSION_CODE);
            // When this is false, the screen moves on only through onRequestPermissionsResult.
            if (b) {
                //已经允许了权限
                initFaceData();
            }
        } else {
            //android 6.0 以下
            initFaceData();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts true and turns false only on a denial found below.
        boolean isAllowed = true;
        if (requestCode == PERMISSION_CODE) {
            if (permissions.length >= 1) {
                // Stops at the first denial. If that denial is fine location, isAllowed stays true
                // even when later permissions are denied too; for camera granted and storage
                // denied, it ends false.
                for (int i = 0; i < grantResults.length; i++) {
                    if (PackageManager.PERMISSION_DENIED == grantResults[i]) {
                        LogUtil.e("用户选择了拒绝" + permissions[i]);
                        if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            //没有授予定位权限
                            break;
                        }
                        isAllowed = false;
                        break;
                    }
                }
            } else {
                // Length guard for a result with no permissions listed.
                if (grantResults.length > 0 && PackageManager.PERMISSION_DENIED == grantResults[0]) {
                    LogUtil.e("用户选择了拒绝");
                    isAllowed = false;
                }
            }
        }
        LogUtil.e(" isAllowed " + isAllowed);
        // Both branches call initFaceData, so a denial still leads to the version check; isAllowed
        // is only logged.
        if (isAllowed) {
            initFaceData();
        } else {
            //禁止了权限
            initFaceData();
        }
    }

    private void initFaceData() {
        //检测版本
        mPresenter.checkVersion();

    }



    @Override
    public void checkVersionSuccess(String version) {
        // For version "1.2" the label reads the string resource followed by "V1.2".
        mDataBinding.versionTv.setText(getResources().getString(R.string.version_code) + "V" + version);
        // 292 hides the loading views again.
        mHandler.sendEmptyMessage(292);
        // Set before the delayed launch, so the pause caused by opening the camera screen finishes
        // this one.
        isOnFinish = true;
        // Opens the camera screen after 1000 ms on the main thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(mContext, CameraActivity.class));
            }
        }, 1000);
    }


    // 291 显示加载提示, 292 隐藏加载提示
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == PERMISSION_CODE) {
                mDataBinding.progress.setVisibility(View.VISIBLE);
                mDataBinding.loadTv.setVisibility(View.VISIBLE);
            } else if (msg.what == 292) {
                mDataBinding.progress.setVisibility(View.GONE);
                mDataBinding.loadTv.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void start() {
        // Sends 291 so the handler shows the loading views.
        mHandler.sendEmptyMessage(PERMISSION_CODE);
    }

    @Override
    public void onFailure(String msg) {
    }

    @Override
    public void onFinish() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only after a successful version check; earlier pauses, such as opening an agreement
        // page, leave this screen in place.
        if (isOnFinish) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a screen left before the delay ends opens no camera screen
        mHandler.removeCallbacksAndMessages(null);
    }
}
