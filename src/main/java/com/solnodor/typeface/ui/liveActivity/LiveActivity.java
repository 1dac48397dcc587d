/*
 * Lists live-streaming apps for the user and, when one is picked, checks overlay permissions,
 * shows a floating window, asks the system for screen-capture consent, and on consent either
 * launches the picked app or sends this task to the back for the "more" entry. It then starts
 * FaceService with the consent result and the BLE device that came with the launching intent. The
 * presenter fills the list through getLivesSuccess. clickItem carries the picked position from the
 * click handler to onActivityResult. Destroying the activity stops FaceService.
 */
package com.solnodor.typeface.ui.liveActivity;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.clj.fastble.data.BleDevice;
import com.solnodor.base.activity.BaseMvpActivity;
import com.solnodor.base.util.StatusBarUtil;
import com.solnodor.common.constant.Constants;
import com.solnodor.typeface.R;
import com.solnodor.typeface.adapter.LiveRecyclerAdapter;
import com.solnodor.typeface.databinding.ActivityLiveBinding;
import com.solnodor.typeface.javabean.LiveAppBean;
import com.solnodor.typeface.listener.IOnItemClickListener;
import com.solnodor.typeface.manager.LiveWindowManager;
import com.solnodor.typeface.service.FaceService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class LiveActivity extends BaseMvpActivity<ActivityLiveBinding, LiveContract.ILiveView, LivePresenterImpl> implements LiveContract.ILiveView {

    /**
     * Screen size in pixels, read once in initMvpData and handed to LiveWindowManager.
     */
    private int phoneWidth,phoneHeight;
    private LiveRecyclerAdapter mAdapter;
    private MediaProjectionManager mProjectionManager;
    /**
     * Request code for the screen-capture consent screen; onActivityResult acts only on this code.
     */
    private int REQUEST_CODE=291;
    private List<LiveAppBean> mLiveAppBeans=new ArrayList<>();
    /**
     * Index into mLiveAppBeans, read later by startLive, so the list must not be replaced between
     * the click and the capture result.
     */
    private int clickItem=0; //加载点击的是哪一个app
    /**
     * Request code used when opening the overlay-permission settings page.
     */
    private int WINDOW_CODE=291;
    /**
     * Taken from the launching intent under Constants.BLEDEVICE and forwarded unchanged to
     * FaceService; it is null if the extra is absent.
     */
    private BleDevice mBleDevice;
    private LiveWindowManager mLiveWindowManager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_live;
    }

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setColor(this,getResources().getColor(R.color.top_color),0);
    }

    @Override
    protected LivePresenterImpl initPresenter() {
        return new LivePresenterImpl();
    }

    @Override
    protected void initMvpData() {
        super.initMvpData();
        // The context must be set before getAppList, because the model queries the package manager
        // through it.
        mPresenter.setContext(mContext);
        mBleDevice=getIntent().getParcelableExtra(Constants.BLEDEVICE);
        // The model builds the list synchronously, so getLivesSuccess runs before this call
        // returns when the view is attached.
        mPresenter.getAppList();
        WindowManager wm=(WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        phoneWidth=outMetrics.widthPixels;
        phoneHeight=outMetrics.heightPixels;
        //用于展示悬浮窗和文字的布局
        mLiveWindowManager = new LiveWindowManager(mContext, phoneWidth, phoneHeight);

    }

    @Override
    public void getLivesSuccess(List<LiveAppBean> liveAppBeans) {
        // Kept so that the click handler and startLive index the same list the adapter shows.
        this.mLiveAppBeans=liveAppBeans;
        mAdapter=new LiveRecyclerAdapter(mContext,liveAppBeans);
        mDataBinding.recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mDataBinding.recyclerView.setAdapter(mAdapter);
        mAdapter.setListener(position -> {
            clickItem=position;
            // An entry with an empty package name is ignored.
            if (TextUtils.isEmpty(mLiveAppBeans.get(position).getPackageName())){
                return;
            }
            //没有点击更多选项,而且本机上面没有安装到指定软件则只弹toast提示
            if (!mLiveAppBeans.get(position).getPackageName().equals("more") && getPackageManager().getLaunchIntentForPackage(mLiveAppBeans.get(position).getPackageName())==null){
                toast(getResources().getString(R.string.not_find_app));
                return;
            }
            // 6.0以上的权限处理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without overlay permission, the user is sent to the settings page and this click
                // ends there, with no window shown and no capture requested.
                if (!Settings.canDrawOverlays(LiveActivity.this)) {
                    Toast.makeText(mContext,getResources().getString(R.string.open_window),Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, WINDOW_CODE);
                }else {
                    String phoneType=Build.BRAND;
                    // The brand is lowercased, so any letter case of these two brand strings
                    // matches. These devices also need the isAllowed check, and the vendor
                    // permission editor is opened when it fails.
                    if (TextUtils.equals(phoneType.toLowerCase(),"redmi") || TextUtils.equals(phoneType.toLowerCase(),"xiaomi")){
                        if (!isAllowed()){
                            Toast.makeText(mContext,getResources().getString(R.string.open_back_window),Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                            intent.putExtra("extra_pkgname", getPackageName());
                            startActivity(intent);
                        }else {
                            // The window is shown before capture is requested, so it is already up
                            // when consent comes back.
                            mLiveWindowManager.showWindow();
                            startScreen();
                        }
                    }else{
                        mLiveWindowManager.showWindow();
                        startScreen();
                    }
                }
            }else {
                mLiveWindowManager.showWindow();
                startScreen();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Asks for screen-capture consent; the answer arrives in onActivityResult under REQUEST_CODE.
     * Below Lollipop, nothing is requested.
     */
    private void startScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mProjectionManager = (MediaProjectionManager) getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE);
            if (mProjectionManager!=null){
                startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE ) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen app is brought forward before the service starts, so capture begins
                // with that app on screen.
                startLive();
                // The result code and consent Intent are what MediaProjectionManager needs to
                // create a projection, so both are passed to the service along with the BLE
                // device.
                Intent service = new Intent(mContext,FaceService.class);
                service.putExtra(Constants.RESULT_CODE, resultCode);
                service.putExtra(Constants.BLEDEVICE,mBleDevice);
                service.putExtra(Constants.INTENT, data);
                // From Android O on, a service started this way must be started as a foreground
                // service and must call startForeground soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    startForegroundService(service);
                } else {
                    startService(service);
                }
            }
        }
    }

    private void startLive() {
        if (mLiveAppBeans.get(clickItem).getPackageName().equals("more")){
            //隐藏APP
            moveTaskToBack(true);
        }else {
            //启动指定app
            // Checked again because the app may have been removed since the click.
            Intent intent=getPackageManager().getLaunchIntentForPackage(mLiveAppBeans.get(clickItem).getPackageName());
            if (intent!=null){
                startActivity(intent);
            }else {
                toast(getResources().getString(R.string.not_find_app));
            }
        }
    }

    @Override
    public void onFailure(String msg) {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void start() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ending the activity ends capture, which is why the "more" path hides the task rather
        // than finishing.
        stopService(new Intent(this,FaceService.class));
    }

    /**
     * Uses reflection to call the hidden checkOpNoThrow(int, int, String) for this uid and
     * package, and returns true only for MODE_ALLOWED. Any reflection failure returns false, which
     * sends the user to the permission editor. Below KitKat it returns true.
     */
    private boolean isAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager ops = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Class<?>[] types = new Class<?>[]{
                        int.class,
                        int.class,
                        String.class};
                Method method = ops.getClass().getMethod("checkOpNoThrow", types);
                int mode = (Integer) method.invoke(ops, 10021, android.os.Process.myUid(), mContext.getPackageName());
                return (mode == AppOpsManager.MODE_ALLOWED);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
