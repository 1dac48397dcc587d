/*
 * Runs the camera screen: a CameraDisplayDoubleInputMultithread renders the preview into
 * mGLSurfaceView, a transparent SurfaceView above it shows a green box around the detected face,
 * and each box becomes spin and stop commands that the presenter sends to a connected Bluetooth
 * device to keep the face near the centre. The display listener's drawFaceRect ties this together:
 * it starts or cancels the presenter's auto-photo countdown, stores the mapped box in reRect,
 * paints it on a pool thread and calls roteFaceBle, which picks a steering routine by
 * MyApplication.deviceMac. One shutter button either takes pictures, through the display's save
 * callback and the presenter, or records video through a MediaMuxerWrapper fed by video and audio
 * encoders. Presenter callbacks reach the views through a main-looper Handler keyed by message
 * codes, which updates the thumbnail and the countdown. The switches, the last saved file and the
 * first-run agreement flag are kept in SharePFTool.
 */
package com.solnodor.typeface.ui.cameraActivity;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.Glide;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.solnodor.base.activity.BaseMvpActivity;
import com.solnodor.base.util.StatusBarUtil;
import com.solnodor.common.constant.Constants;
import com.solnodor.common.util.LogUtil;
import com.solnodor.common.util.SharePFTool;
import com.solnodor.common.util.ThreadPoolManager;
import com.solnodor.typeface.R;
import com.solnodor.typeface.application.MyApplication;
import com.solnodor.typeface.databinding.ActivityCameraBinding;
import com.solnodor.typeface.databinding.ShowUserDialogBinding;
import com.solnodor.typeface.display.CameraDisplayDoubleInputMultithread;
import com.solnodor.typeface.display.IDisplayListener;
import com.solnodor.typeface.display.encoder.MediaAudioEncoder;
import com.solnodor.typeface.display.encoder.MediaEncoder;
import com.solnodor.typeface.display.encoder.MediaMuxerWrapper;
import com.solnodor.typeface.display.encoder.MediaVideoEncoder;
import com.solnodor.typeface.display.glutils.STUtils;
import com.solnodor.typeface.javabean.FaceBean;
import com.solnodor.typeface.listener.IFaceVideoListener;
import com.solnodor.typeface.ui.UserActivity.ChinesePrivacyPolicyWebViewActivity;
import com.solnodor.typeface.ui.UserActivity.ChineseUserWebViewActivity;
import com.solnodor.typeface.ui.UserActivity.EnglishPrivacyPolicyWebViewActivity;
import com.solnodor.typeface.ui.UserActivity.EnglishUserWebViewActivity;
import com.solnodor.typeface.ui.liveActivity.LiveActivity;
import com.solnodor.typeface.ui.pictureActivity.PictureActivity;
import com.solnodor.typeface.util.Accelerometer;
import com.solnodor.typeface.util.BleCodeUtils;
import com.solnodor.typeface.util.CheckAudioPermission;
import com.solnodor.typeface.util.MediaPlayerUtil;
import com.solnodor.typeface.util.MyTextUtils;
import com.solnodor.typeface.util.ScreenRotateUtil;
import com.solnodor.typeface.widget.TimePickView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * @desc camera activity
 */
public class CameraActivity extends BaseMvpActivity<ActivityCameraBinding, CameraContract.ICameraView, CameraPresenterImpl> implements CameraContract.ICameraView, View.OnClickListener {
    /**
     * Watches device rotation and writes each reported orientation string into isVertical through
     * the callback set up in initFaceCameraDisplay; its sensor is stopped in onDestroy.
     */
    private ScreenRotateUtil screenRotateUtil;
    /**
     * Loaded from REAR_CAMERA in initSPFData, then flipped and saved by liveSwitchIv; being
     * static, the value is shared by every instance of this activity and outlives any one of them.
     */
    public static boolean isRearCamera;
    private int filterIndex = 1;
    /**
     * While false, the box-drawing task in drawFaceRect returns before locking the overlay, so no
     * box is painted, although roteFaceBle still steers from the same frame.
     */
    private boolean mPointedPerson = true;//是否需要点位
    private CameraDisplayDoubleInputMultithread mCameraDisplay;
    private int WINDOW_CODE = 291;
    /**
     * Starts false and flips on every press of camera_change, alongside
     * mCameraDisplay.switchCamera(); flash may be turned on only while it is true, and every
     * steering routine picks mirrored spin directions by it.
     */
    private boolean isAfterCamera = false;
    /**
     * Orientation string from ScreenRotateUtil, starting at V_D; roteFaceBle measures the face
     * margins along the box's left and right in V_D and along its top and bottom in H_L and H_R,
     * and every spin choice exchanges left and right when it equals H_R.
     */
    private String isVertical = "V_D";
    /**
     * Tracking modes; isPeopleModel stays PEOPLE_ONE in this class, and drawFaceRect steers on
     * every face frame except in PEOPLE_TWO, where it steers only when the frame reports isTwo.
     */
    private int PEOPLE_ONE = 0, PEOPLE_TWO = 1, PEOPLE_OBJECT = 2;
    private int isPeopleModel = PEOPLE_ONE;
    private boolean isOpenedFlash = false;
    /**
     * Selects what the shutter button does: true takes a picture, false starts or stops a
     * recording. It is changed only by initPicture and initVideo, reached from the mode labels or
     * from a horizontal swipe.
     */
    private boolean isPicture = true;
    /**
     * Auto-photo and shutter-sound switches, loaded from SharePFTool and written back on each
     * toggle; with isAutoPicture false, drawFaceRect does not start the countdown at all.
     */
    private boolean isAutoPicture = true, isPictureSound = true, isHasBeauty = true;
    /**
     * True from the start of a recording to its end; while it is set, drawFaceRect skips the
     * auto-photo rules and a swipe cannot change the capture mode.
     */
    private boolean mIsRecording = false;
    /**
     * isCheckPeopleStop marks that a countdown was started for the current run of one-face frames,
     * so later frames of that run do not restart it; messages 297 and 304 clear it. isFirst
     * mirrors the ISFIRST preference that decides whether the agreement dialog opens at start-up.
     */
    private boolean isPeopleStop = true, isCheckPeopleStop = false, isFirst = true;
    /**
     * Recording length handed to startRecordingTimer when the countdown, not the shutter button,
     * starts the recording; the time picker sets it to TIME_15, TIME_30 or TIME_60.
     */
    private int mVideoTime = Constants.TIME_15;
    //拍摄用的bitmap
    private Bitmap mBitmap;
    private Bitmap mGuideBitmap;
    /**
     * Frame counter shared by two routines: execAlgorithm4 uses it to limit repeated STOP_SPIN
     * commands to ten after the last turn, and execAlgorithm3 uses it to space out the 250ms and
     * 100ms named commands.
     */
    private int count = 1;
    /**
     * Thumbnail scale animators, built once on the first startSavePicAnim call and reused by every
     * later call.
     */
    private ObjectAnimator mScaleX, mScaleY;
    private AnimatorSet mAnimatorSet;
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic;
    /**
     * Set by bluetoothConnect and kept after a disconnect; the live-view button needs it non-null,
     * onResume picks the Bluetooth icon from its connection state, and onDestroy disconnects it.
     */
    private BleDevice mBleDevice;
    /**
     * Replaced by a new wrapper on each startRecording call; stopRecording takes the output file
     * path from it.
     */
    private MediaMuxerWrapper mMuxer;
    /**
     * Path of the last stopped recording; recordingVideoSuccess stores it as LastFile and message
     * 296 loads it into the thumbnail.
     */
    private String mVideoFilePath;
    /**
     * True when the countdown started the current recording; startRecording uses it to choose
     * between mVideoTime and the long manual limit, and recordingVideoSuccess clears it.
     */
    private boolean isAutoRecording;
    /**
     * Latch set when a steering routine has sent a turn while the face is inside the frame,
     * cleared when the matching stopSpin goes out; it keeps one-shot turns from being resent and
     * lets the centred band send a single stop.
     */
    private boolean isWriteData;
    /**
     * Latch set after an edge turn, when the face has crossed a side of the frame; the first frame
     * with the face back inside sends stopSpin and clears it, and the routines that test it before
     * an edge turn send that turn only once.
     */
    private boolean isWrite = false;
    //重力
    private Accelerometer mAccelerometer;

    /**
     * Keeps the screen on, hides the status bar and pins the activity to portrait, so the device's
     * physical tilt reaches this class only as isVertical strings from ScreenRotateUtil.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected CameraPresenterImpl initPresenter() {
        return new CameraPresenterImpl();
    }

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setColor(this, this.getResources().getColor(R.color.camera_top_color), 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_camera;
    }

    /**
     * The presenter gets its context before anything can call it. initFaceCameraDisplay must run
     * before initSPFData, because a first-run dialog opened there sizes its window from phoneWidth
     * and phoneHeight. The seek bar listener is attached in initListener, after initSPFData has
     * already set progress 60.
     */
    @Override
    protected void initMvpData() {
        super.initMvpData();
        mPresenter.setContext(mContext);
        // ACTION_STATE_CHANGED broadcasts let mReceiver restart the Bluetooth scan when the
        // adapter is switched on; the registration is undone in onDestroy.
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, intentFilter);
        initFaceCameraDisplay();
        initSPFData();
        initListener();
    }

    private void initSPFData() {
        // Path of the last photo or video, written by message 293 or by recordingVideoSuccess;
        // Glide shows default_cover while loading and when the load fails.
        String fileName = SharePFTool.getInstance().getValueByKey(Constants.LastFile);
        Glide.with(mContext)
                .load(fileName)
                .placeholder(R.drawable.default_cover)
                .error(R.drawable.default_cover)
                .into(mDataBinding.moreLayout.saveCameraView);
        // Missing keys fall back to auto photo on, shutter sound on and the REAR_CAMERA switch
        // off.
        isAutoPicture = SharePFTool.getInstance().getBooleanValueByKey(Constants.AUTO_PICTURE, true);
        isPictureSound = SharePFTool.getInstance().getBooleanValueByKey(Constants.PICTURE_SOUND, true);
        isRearCamera = SharePFTool.getInstance().getBooleanValueByKey(Constants.REAR_CAMERA, false);
        // MediaPlayerUtil learns the sound setting here, before any shot can play the shutter
        // sound.
        MediaPlayerUtil.getInstance().setOpened(isPictureSound);
        initSwitchOpened(mDataBinding.moreLayout.setBgView.timerSwitchIv, isAutoPicture);
        initSwitchOpened(mDataBinding.moreLayout.setBgView.soundSwitchIv, isPictureSound);
        initSwitchOpened(mDataBinding.moreLayout.setBgView.liveSwitchIv, isRearCamera);
        // Starting position of the exposure bar; no change listener is attached to it yet at this
        // point.
        mDataBinding.moreLayout.cameraDisplaySeekbar.setProgress(60);
        isFirst = SharePFTool.getInstance().getBooleanValueByKey(Constants.ISFIRST, true);
        // On first run the agreement dialog is modal; continuing from it stores ISFIRST as false,
        // so later launches skip it.
        if (isFirst) {
            showUserDialog(isFirst);
        }
    }


    private void initListener() {
        // These seven buttons share onClick, which first cancels any auto-photo countdown; the
        // setting switches below use their own lambdas and save each change at once, so
        // initSPFData finds it on the next start.
        mDataBinding.moreLayout.cameraFlash.setOnClickListener(this);
        mDataBinding.moreLayout.cameraChange.setOnClickListener(this);
        mDataBinding.moreLayout.cameraSetting.setOnClickListener(this);
        mDataBinding.moreLayout.modelPicture.setOnClickListener(this);
        mDataBinding.moreLayout.modelVideo.setOnClickListener(this);
        mDataBinding.moreLayout.saveCameraView.setOnClickListener(this);
        mDataBinding.moreLayout.cameraBtn.setOnClickListener(this);
        mDataBinding.moreLayout.setBgView.timerSwitchIv.setOnClickListener(v -> {
            isAutoPicture = !isAutoPicture;
            initSwitchOpened(mDataBinding.moreLayout.setBgView.timerSwitchIv, isAutoPicture);
            SharePFTool.getInstance().putBooleanValue(Constants.AUTO_PICTURE, isAutoPicture);
            // Turning auto photo off also cancels a countdown that is already running, so it
            // cannot reach 0 and shoot afterwards.
            if (!isAutoPicture) {
                mPresenter.cancelAutoPhotoTimer();
            }
        });
        // The sound flag goes to MediaPlayerUtil as well as to the preferences, so the very next
        // shutter sound already follows the new setting.
        mDataBinding.moreLayout.setBgView.soundSwitchIv.setOnClickListener(v -> {
            isPictureSound = !isPictureSound;
            MediaPlayerUtil.getInstance().setOpened(isPictureSound);
            initSwitchOpened(mDataBinding.moreLayout.setBgView.soundSwitchIv, isPictureSound);
            SharePFTool.getInstance().putBooleanValue(Constants.PICTURE_SOUND, isPictureSound);
        });
        mDataBinding.moreLayout.setBgView.liveSwitchIv.setOnClickListener(v -> {
            isRearCamera = !isRearCamera;
            initSwitchOpened(mDataBinding.moreLayout.setBgView.liveSwitchIv, isRearCamera);
            SharePFTool.getInstance().putBooleanValue(Constants.REAR_CAMERA, isRearCamera);
        });
        // Reopens the agreement dialog in its short, cancelable form.
        mDataBinding.moreLayout.setBgView.userInfoTv.setOnClickListener(v -> {
            showUserDialog(false);
        });
        // The live screen needs a device from an earlier connection; stopSpin goes out first so
        // the device is not left turning, and the BleDevice travels to LiveActivity as an intent
        // extra. Without one only the has_connect_bluetooth toast appears.
        mDataBinding.moreLayout.setBgView.startLiveTv.setOnClickListener(v -> {
            if (mBleDevice != null) {
                mPresenter.controlBleState(BleCodeUtils.stopSpin);
                Intent liveActivity = new Intent(mContext, LiveActivity.class);
                liveActivity.putExtra(Constants.BLEDEVICE, mBleDevice);
                startActivity(liveActivity);
            } else {
                toast(getResources().getString(R.string.has_connect_bluetooth));
            }
        });
        mDataBinding.moreLayout.cameraDisplaySeekbar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        // Positions 0, 1 and 2 choose TIME_15, TIME_30 and TIME_60 for countdown-started
        // recordings; any other position leaves mVideoTime unchanged.
        mDataBinding.moreLayout.mTimePick.setListener(new TimePickView.ItemSelectChange() {
            @Override
            public void onItemSelectChange(int positon) {
                switch (positon) {
                    case 0: {
                        mVideoTime = Constants.TIME_15;
                    }
                    break;
                    case 1: {
                        mVideoTime = Constants.TIME_30;
                    }
                    break;
                    case 2: {
                        mVideoTime = Constants.TIME_60;
                    }
                    break;
                }
            }
        });
    }


    private void initSwitchOpened(ImageView imageView, boolean isOpen) {
        if (isOpen) {
            imageView.setImageResource(R.drawable.switch_open_ic);
        } else {
            imageView.setImageResource(R.drawable.switch_close_ic);
        }
    }

    private void initFaceCameraDisplay() {
        // The accelerometer created here is started in onResume and stopped in onPause.
        mAccelerometer = new Accelerometer(mContext);
        // The display draws the camera preview into mGLSurfaceView and reports face boxes and
        // captured pixels through mDisplayListener, and lost faces through the face listener
        // below.
        mCameraDisplay = new CameraDisplayDoubleInputMultithread(mContext, mDataBinding.mGLSurfaceView);
        mCameraDisplay.setDisplayListener(mDisplayListener);
        mCameraDisplay.setFaceListener(new IFaceVideoListener() {
            @Override
            public void showFaceLine(FaceBean mFaceBean) {
            }

            // When no face is found, the countdown is cancelled, message 297 clears the countdown
            // flag and hides its text, and the overlay is wiped so the last box does not stay on
            // screen.
            @Override
            public void noFindFace() {
                mPresenter.cancelAutoPhotoTimer();
                mHandler.sendEmptyMessage(297);
                // lockCanvas is tried only on a valid surface, and a null canvas is skipped,
                // because the overlay surface may not exist yet or may already be gone.
                if (!mDataBinding.mSurfaceView.getHolder().getSurface().isValid()) {
                    return;
                }
                Canvas canvas = mDataBinding.mSurfaceView.getHolder().lockCanvas();
                if (canvas == null) {
                    return;
                }
                // Drawing colour 0 in CLEAR mode wipes every overlay pixel to fully transparent.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                mDataBinding.mSurfaceView.getHolder().unlockCanvasAndPost(canvas);
            }
        });
        mDataBinding.mSurfaceView.setZOrderOnTop(true);//使surfaceView放到最顶层

        mDataBinding.mSurfaceView.setZOrderMediaOverlay(true);//使surfaceView放到最顶层
        mDataBinding.mSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);//使窗口支持透明度
        // Full display size in pixels, used by roteFaceBle as the tracking width in each named
        // orientation and by showUserDialog to size its window.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        phoneWidth = dm.widthPixels;
        phoneHeight = dm.heightPixels;
        // Each orientation change is written straight into isVertical, which roteFaceBle reads on
        // the next face frame.
        screenRotateUtil = new ScreenRotateUtil(mContext, new ScreenRotateUtil.ChangeListener() {
            @Override
            public void isChanged(String isVertical) {
                /**
                 * H_R水平向右
                 * H_L水平向左
                 */
                CameraActivity.this.isVertical = isVertical;
            }
        });
    }

    /**
     * Clearing mIsPaused lets drawFaceRect start countdowns again, and a Bluetooth scan starts on
     * every resume. When a device is already known, its icon is refreshed from the current
     * connection state, which may have changed while another screen such as LiveActivity was in
     * front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mAccelerometer.start();
        mIsPaused = false;
        mPresenter.scanBluetooth(mContext);
        mCameraDisplay.onResume();
        if (mBleDevice != null) {
            if (BleManager.getInstance().isConnected(mBleDevice)) {
                mDataBinding.moreLayout.cameraBlue.setImageResource(R.drawable.blue_icon_connect);
            } else {
                mDataBinding.moreLayout.cameraBlue.setImageResource(R.drawable.blue_icon_disconnect);
            }
        }
    }

    /**
     * Posted so it runs after layout, when the measured sizes the animators divide by are known;
     * duration 0 puts the thumbnail straight into its shrunken end state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mDataBinding.moreLayout.cameraPhoto.post(() -> startSavePicAnim(0));
    }

    private boolean mIsPaused;

    /**
     * mIsPaused stops frames that still arrive from starting new countdowns. While the
     * write-permission prompt is open, the camera display and accelerometer are left running,
     * because that system prompt pauses this activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
        mPresenter.cancelAutoPhotoTimer();
        if (!mPermissionDialogShowing) {
            mAccelerometer.stop();
            mCameraDisplay.onPause();
        }
    }

    /**
     * 保存缩略图缩放动画
     */
    private void startSavePicAnim(long duration) {
        // Scales saveCameraView from full size down to the inner box of cameraPhoto. Each ratio is
        // cameraPhoto's measured size minus its padding over the thumbnail's measured size: a 120
        // px wide frame with 10 px side padding and a 200 px wide thumbnail gives (120 - 10 - 10)
        // / 200 = 0.5. The animators are built once, so later calls reuse the ratios from the
        // first call, and any exception is only printed.
        try {
            if (mAnimatorSet == null) {
                mAnimatorSet = new AnimatorSet();
                mScaleX = ObjectAnimator.ofFloat(mDataBinding.moreLayout.saveCameraView, "scaleX",
                        new float[]{1, (mDataBinding.moreLayout.cameraPhoto.getMeasuredWidth() - mDataBinding.moreLayout.cameraPhoto.getPaddingLeft() - mDataBinding.moreLayout.cameraPhoto.getPaddingRight()) / (float) mDataBinding.moreLayout.saveCameraView.getMeasuredWidth()});
                mScaleY = ObjectAnimator.ofFloat(mDataBinding.moreLayout.saveCameraView, "scaleY",
                        new float[]{1, (mDataBinding.moreLayout.cameraPhoto.getMeasuredHeight() - mDataBinding.moreLayout.cameraPhoto.getPaddingTop() - mDataBinding.moreLayout.cameraPhoto.getPaddingBottom()) / (float) mDataBinding.moreLayout.saveCameraView.getMeasuredHeight()});
            }
            // The pivot is set at cameraPhoto's inner lower-left corner, taken from cameraPhoto's
            // position in its parent, and the scale is anchored at that point.
            mDataBinding.moreLayout.saveCameraView.setPivotX(mDataBinding.moreLayout.cameraPhoto.getX() + mDataBinding.moreLayout.cameraPhoto.getPaddingLeft());
            mDataBinding.moreLayout.saveCameraView.setPivotY(mDataBinding.moreLayout.cameraPhoto.getY() + mDataBinding.moreLayout.cameraPhoto.getHeight() - mDataBinding.moreLayout.cameraPhoto.getPaddingBottom());
            mAnimatorSet.playTogether(mScaleX, mScaleY);
            mAnimatorSet.setDuration(duration);
            mAnimatorSet.setInterpolator(new LinearInterpolator());
            mAnimatorSet.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 绘制人脸框
     */

    private int phoneWidth, phoneHeight;
    /**
     * Last face box mapped to overlay coordinates; null until the first face arrives, which makes
     * roteFaceBle return early.
     */
    private Rect reRect;
    /**
     * Only saveingImage and drawFaceRect act on display events; every other callback here is
     * empty.
     */
    private IDisplayListener mDisplayListener = new IDisplayListener() {
        @Override
        public void updateFaceExpressionInfo() {

        }

        @Override
        public void updateHAndActionInfo() {

        }

        @Override
        public void updateBodyActionInfo() {

        }

        @Override
        public void updateStickerTips() {

        }

        @Override
        public void needShowTooMuchStickerTips() {

        }

        @Override
        public void resetHandActionInfo() {

        }

        // Captured pixels are passed with their width and height to the presenter's saveImage; the
        // null check drops a capture when there is no presenter.
        @Override
        public void saveingImage(ByteBuffer buf, int width, int height) {
            if (mPresenter != null) {
                mPresenter.saveImage(buf, width, height);
            }
        }

        @Override
        public void clearObject() {

        }

        @Override
        public void replaceStickerMap(int type, int id) {

        }

        @Override
        public void drawObjectImage(Rect rect, boolean isRight) {

        }

        @Override
        public void drawObjectImageAndRect(Rect rect) {

        }

        // Called with each detected face box: it applies the auto-photo rules, keeps the mapped
        // box for steering, paints it and steers. isOne and isTwo come from the display; during a
        // run of one-face frames the countdown starts once, and any other frame cancels it.
        @Override
        public void drawFaceRect(Rect rect, int imageWidth, int imageHeight, boolean isOne, boolean isTwo) {
            // The auto-photo rules apply only with auto photo on and no recording running; box
            // drawing and steering below run in every case.
            if (isAutoPicture && !mIsRecording) {
                if (isOne) {
                    // The countdown starts only on the first one-face frame of a run and only
                    // while not paused. isCheckPeopleStop is set even when paused, so after
                    // resuming a countdown starts again only once something clears it, such as a
                    // frame with isOne false or message 297.
                    if (!isCheckPeopleStop && !mIsPaused) {
                        mPresenter.startAutoPhotoTimer();
                    }
                    //防止已经在计时基础上又开启计时器
                    isCheckPeopleStop = true;
                } else {
                    // Only a running countdown is cancelled and hidden, so a stream of frames
                    // without a single face does not flood the handler with message 297.
                    if (isCheckPeopleStop) {
                        mPresenter.cancelAutoPhotoTimer();
                        mHandler.sendEmptyMessage(297);
                    }//防止已经在没人基础上又开启计时器
                    isPeopleStop = false;
                    isCheckPeopleStop = false;
                }
            }
            // the box is placed here, on the frame thread that turns the gimbal below, so roteFaceBle reads this frame's box
            final Rect faceRect = STUtils.adjustToScreenRectMin2(rect, mDataBinding.mSurfaceView.getWidth(), mDataBinding.mSurfaceView.getHeight(), imageWidth, imageHeight);
            // reRect is read by roteFaceBle; the drawing task keeps its own final reference to
            // this frame's Rect, so a newer frame replacing reRect does not change the box already
            // queued for drawing.
            reRect = faceRect;
            // canvasWidth starts as the overlay width, but roteFaceBle replaces it with phoneWidth
            // or phoneHeight whenever isVertical is V_D, H_L or H_R.
            canvasWidth = mDataBinding.mSurfaceView.getWidth();
            // Painting runs on a ThreadPoolManager thread, so locking and posting the overlay
            // canvas happens off the calling thread.
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (!mPointedPerson) {
                        return;
                    }
                    if (!mDataBinding.mSurfaceView.getHolder().getSurface().isValid()) {
                        return;
                    }
                    Canvas canvas = mDataBinding.mSurfaceView.getHolder().lockCanvas();
                    if (canvas == null) {
                        return;
                    }
                    Paint paint = new Paint();
                    paint.setColor(Color.rgb(0, 218, 0));
                    // Stroke width scales with canvas width against a 1080 px reference, using
                    // integer division: 3 at 1080, 720 * 3 / 1080 = 2 at 720, and 1440 * 3 / 1080
                    // = 4 at 1440.
                    int w = 3;
                    if (canvas.getWidth() != 1080) {
                        w = canvas.getWidth() * 3 / 1080;
                    }
                    paint.setStrokeWidth(w);
                    paint.setStyle(Paint.Style.STROKE);
                    // Clearing before drawing leaves only the current box on the transparent
                    // overlay.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);//清除屏幕
                    canvas.drawRect(faceRect, paint);
                    mDataBinding.mSurfaceView.getHolder().unlockCanvasAndPost(canvas);
                }
            });
            // In PEOPLE_TWO mode steering waits for a frame flagged isTwo; in any other mode each
            // face frame steers.
            if (isPeopleModel == PEOPLE_TWO) {
                if (isTwo) {
                    roteFaceBle();
                }
            } else {
                roteFaceBle();
            }
        }
    };

    /**
     * Time of the last ACTION_UP, used to count quick successive clicks.
     */
    private long upClickTime = 0;
    /**
     * The record of click
     */
    private int clickCount = 0;

    private int moveX, moveY;
    private boolean isMoved;

    private int mIndexX, mIndexY;
    /**
     * The pointX when onTouch click.
     */
    private float pointX, pointY;

    /**
     * Horizontal swipe switches between picture and video mode.
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch cancels the auto-photo countdown. On release, a mainly horizontal drag
        // switches mode when no recording runs: moveX is the start x minus the current x, so a
        // drag from x 500 to x 300 gives 200 and selects video, while a drag to the right gives a
        // negative value and selects picture.
        if (mPresenter != null) {
            mPresenter.cancelAutoPhotoTimer();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The press point becomes the origin for the move deltas, and the deltas and
                // isMoved are reset for the new gesture.
                pointX = event.getX();
                pointY = event.getY();
                moveX = moveY = 0;
                isMoved = false;
                // clickCount grows when a press comes within 200 ms of the previous release and
                // drops back to 0 otherwise.
                if (System.currentTimeMillis() - upClickTime < 200) {
                    clickCount++;
                } else {
                    clickCount = 0;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                // Only the latest move is kept, measured from the press point, so a tap with no
                // move events leaves both deltas at 0: it neither switches mode nor counts as a
                // drag.
                moveX = (int) (pointX - event.getX());
                moveY = (int) (pointY - event.getY());
            }
            break;
            case MotionEvent.ACTION_UP: {
                upClickTime = System.currentTimeMillis();
                if (!mIsRecording) {
                    if (Math.abs(moveX) > Math.abs(moveY)) {
                        if (moveX < 0) {
                            if (!isPicture) {
                                initPicture();
                            }
                        } else {
                            if (isPicture) {
                                initVideo();
                            }
                        }
                    }
                }
                // Every release hides the settings panel, whatever the gesture.
                resetAllIcon();
                //滑动太小，不当请求动作逻辑来处理
                if (Math.abs(moveX) > 50) {
                    isMoved = true;
                }
                if (!isMoved) {
                    performVerticalSeekBarVisiable(true);
                }
            }
            break;
        }
        return super.onTouchEvent(event);
    }

    private void resetAllIcon() {
        mDataBinding.moreLayout.setBgView.mSettingLayout.setVisibility(View.GONE);
    }

    /**
     * Show the camera exposure adjust seekbar.
     *
     * @param mIsShow The boolean judge really need to show.
     */
    private void performVerticalSeekBarVisiable(boolean mIsShow) {
        // Showing the bar also schedules it to hide 2 s later on the main handler.
        if (mIsShow) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDataBinding.moreLayout.cameraDisplaySeekbar.setVisibility(View.GONE);
                }
            }, 2000);
            mDataBinding.moreLayout.cameraDisplaySeekbar.setVisibility(View.VISIBLE);
        } else {
            mDataBinding.moreLayout.cameraDisplaySeekbar.setVisibility(View.GONE);
        }
    }

    /**
     * Progress is passed unchanged to the display's exposure compensation; the id check ties this
     * listener to camera_display_seekbar.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar.getId() == R.id.camera_display_seekbar) {
                mCameraDisplay.setExposureCompensation(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };


    /**
     * main handler
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so callers on any thread can hand UI work here. Codes: 293
        // carries a saved image path, 296 refreshes the thumbnail from the last video, 297 clears
        // the countdown flag and hides its text, and 304 clears the flag and takes a picture.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 293) {
                String fileMsg = (String) msg.obj;
                // The path becomes LastFile for the next start-up. The previous bitmap is recycled
                // before the new one is decoded, so only one decoded full-size image is held, and
                // the thumbnail then shrinks into its frame over 300 ms.
                SharePFTool.getInstance().putValue(Constants.LastFile, fileMsg);
                if (mBitmap != null) {
                    mBitmap.recycle();
                    mBitmap = null;
                }
                mBitmap = BitmapFactory.decodeFile(fileMsg);
                mDataBinding.moreLayout.saveCameraView.setImageBitmap(mBitmap);
                startSavePicAnim(300);
            } else if (msg.what == 296) {
                // Sent 500 ms after a recording is saved; the isDestroyed check keeps Glide from
                // starting a load for an activity that has already been destroyed, which Glide
                // rejects.
                if (mVideoFilePath != null && !isDestroyed()) {
                    Glide.with(mContext)
                            .load(mVideoFilePath)
                            .placeholder(R.drawable.default_cover)
                            .error(R.drawable.default_cover)
                            .into(mDataBinding.moreLayout.saveCameraView);
                }
            } else if (msg.what == 297) {
                isCheckPeopleStop = false;
                mDataBinding.moreLayout.timeDownTv.setVisibility(View.GONE);
            } else if (msg.what == 304) {
                isCheckPeopleStop = false;
                saveImage();
            }
        }
    };

    /**
     * Hides the connection hint; bluetoothConnect posts it 2 s after showing the hint.
     */
    private Runnable mBlueHintHide = new Runnable() {
        @Override
        public void run() {
            mDataBinding.moreLayout.blueHintTv.setVisibility(View.GONE);
        }
    };
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state extra reads as -1 and never equals STATE_ON, so only a real
                // switch-on restarts the scan.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (blueState == BluetoothAdapter.STATE_ON) {
                    if (mPresenter != null) {
                        mPresenter.scanBluetooth(mContext);
                    }
                }
            }
        }
    };

    @Override
    public void start() {

    }

    @Override
    public void bluetoothConnect(BleDevice bleDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        // Shows the connect hint and icon, keeps the device and characteristic for later commands,
        // and hides the hint 2 s later.
        mDataBinding.moreLayout.blueHintTv.setVisibility(View.VISIBLE);
        mDataBinding.moreLayout.cameraBlue.setImageResource(R.drawable.blue_icon_connect);
        this.mBluetoothGattCharacteristic = bluetoothGattCharacteristic;
        this.mBleDevice = bleDevice;
        mHandler.postDelayed(mBlueHintHide, 2000);
    }

    @Override
    public void bluetoothDisConnect() {
        // A new scan starts right away so the device can be found and connected again.
        mDataBinding.moreLayout.cameraBlue.setImageResource(R.drawable.blue_icon_unopen);
        //重连
        mPresenter.scanBluetooth(mContext);
    }

    @Override
    public void noLocationPermission() {

    }

    @Override
    public void onFailure(String failureMsg) {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void saveImageSuccess(String file) {
        // Handed to the main handler as message 293 so the view work runs on the main looper
        // whichever thread calls this.
        Message msg = Message.obtain();
        msg.what = 293;
        msg.obj = file;
        mHandler.sendMessage(msg);
    }

    @Override
    public void timerChanged(String time) {
        mDataBinding.moreLayout.timerTv.setText(time);
    }

    /**
     * Restores the controls, stops the muxer and clears both recording flags. A time below 2 only
     * shows the video_time toast, leaving the previous thumbnail and LastFile in place although
     * the file is still stopped and scanned; otherwise the path becomes LastFile and message 296
     * refreshes the thumbnail after 500 ms.
     */
    @Override
    public void recordingVideoSuccess(int time) {
        resetMainView(View.VISIBLE);
        stopRecording();
        mIsRecording = false;
        isAutoRecording = false;
        mDataBinding.moreLayout.cameraBtn.setImageResource(R.drawable.video_icon);
        if (time < 2) {
            Toast.makeText(mContext, getResources().getString(R.string.video_time), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, getResources().getString(R.string.video_save), Toast.LENGTH_SHORT).show();
            SharePFTool.getInstance().putValue(Constants.LastFile, mVideoFilePath);
            mHandler.sendEmptyMessageDelayed(296, 500);
        }
    }

    @Override
    public void autoPhotoTime(int time) {
        // Called on each countdown tick: the number is shown, and at 0 the text is hidden and
        // either message 304 takes a picture or, in video mode, a countdown recording starts with
        // the controls hidden.
        mDataBinding.moreLayout.timeDownTv.setVisibility(View.VISIBLE);
        mDataBinding.moreLayout.timeDownTv.setText(String.valueOf(time));
        if (time == 0) {
            mDataBinding.moreLayout.timeDownTv.setVisibility(View.GONE);
            if (isPicture) {
                mHandler.sendEmptyMessageDelayed(304, 0);
            } else {
                // isAutoRecording is set before startRecording runs, so the recording is limited
                // to mVideoTime rather than the manual limit.
                isAutoRecording = true;
                resetMainView(View.GONE);
                startRecording();
            }
        }
    }

    /**
     * While recording, the mode, camera and thumbnail controls hide and timerTv, which
     * timerChanged fills, is shown; View.VISIBLE reverses both.
     */
    private void resetMainView(int visible) {
        mDataBinding.moreLayout.cameraBlue.setVisibility(visible);
        mDataBinding.moreLayout.cameraFlash.setVisibility(visible);
        mDataBinding.moreLayout.cameraChange.setVisibility(visible);
        mDataBinding.moreLayout.cameraSetting.setVisibility(visible);
        mDataBinding.moreLayout.saveCameraView.setVisibility(visible);
        mDataBinding.moreLayout.modelPicture.setVisibility(visible);
        mDataBinding.moreLayout.modelVideo.setVisibility(visible);
        mDataBinding.moreLayout.mTimePick.setVisibility(visible);
        if (visible == View.VISIBLE) {
            mDataBinding.moreLayout.timerTv.setVisibility(View.GONE);
        } else {
            mDataBinding.moreLayout.timerTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the receiver registered in initMvpData, then cancels the recording timer, stops
        // the rotation sensor and disconnects a known Bluetooth device.
        unregisterReceiver(mReceiver);
        if (mPresenter != null) {
            mPresenter.cancelRecordingTimer();
        }
        // the presenter has let go of this screen by now, so a running recording is stopped here
        if (mIsRecording) {
            mIsRecording = false;
            stopRecording();
        }
        screenRotateUtil.stopSensor();
        if (mBleDevice != null) {
            BleManager.getInstance().disconnect(mBleDevice);
        }
    }

    @Override
    public void onClick(View v) {
        // Every button first cancels any countdown and sends message 297, so a press cannot race a
        // pending automatic shot.
        mPresenter.cancelAutoPhotoTimer();
        mHandler.sendEmptyMessage(297);
        switch (v.getId()) {
            case R.id.camera_btn: {
                if (isPicture) {
                    // In picture mode the shot goes through message 304 when writing to storage is
                    // allowed; otherwise permission is requested and no shot is taken, so the user
                    // presses again after granting it.
                    if (isWritePermissionAllowed()) {
                        mHandler.sendEmptyMessage(304);
                    } else {
                        requestWritePermission();
                    }
                } else {
                    //录制模式
                    if (mIsRecording) {
                        mIsRecording = false;
                        mDataBinding.moreLayout.cameraBtn.setImageResource(R.drawable.video_icon);
                        mPresenter.cancelRecordingTimer();
                        stopRecording();
                    } else {
                        mIsRecording = true;
                        mDataBinding.moreLayout.cameraBtn.setImageResource(R.drawable.video_start_icon);
                        resetMainView(View.GONE);
                        startRecording();
                    }
                }
            }
            break;
            case R.id.camera_change: {
                //切换摄像头
                if (mCameraDisplay != null) {
                    // An open flash could only have been opened with isAfterCamera true, which
                    // this switch has just flipped, so it is closed and its icon reset.
                    isAfterCamera = !isAfterCamera;
                    mCameraDisplay.switchCamera();
                    if (isOpenedFlash) {
                        mCameraDisplay.closeFlash();
                        mDataBinding.moreLayout.cameraFlash.setImageResource(R.drawable.flash_close_ic);
                        isOpenedFlash = false;
                    }
                }
            }
            break;
            case R.id.camera_flash: {
                // Flash toggles only while isAfterCamera is true; otherwise the open_back_camera
                // toast appears and nothing changes.
                if (isAfterCamera) {
                    if (!isOpenedFlash) {
                        mCameraDisplay.openFlash();
                        mDataBinding.moreLayout.cameraFlash.setImageResource(R.drawable.flash_open_ic);
                    } else {
                        mCameraDisplay.closeFlash();
                        mDataBinding.moreLayout.cameraFlash.setImageResource(R.drawable.flash_close_ic);
                    }
                    isOpenedFlash = !isOpenedFlash;
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.open_back_camera), Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.camera_setting: {
                if (mDataBinding.moreLayout.setBgView.mSettingLayout.getVisibility() == View.VISIBLE) {
                    mDataBinding.moreLayout.setBgView.mSettingLayout.setVisibility(View.GONE);
                } else {
                    mDataBinding.moreLayout.setBgView.mSettingLayout.setVisibility(View.VISIBLE);
                }
            }
            break;
            case R.id.model_picture: {
                initPicture();
            }
            break;
            case R.id.model_video: {
                initVideo();
            }
            break;
            case R.id.save_camera_view: {
                // The thumbnail opens PictureActivity.
                startActivity(new Intent(mContext, PictureActivity.class));
            }
            break;
            default: {

            }
            break;
        }
    }


    /**
     * Takes a picture: the presenter plays the shutter sound, then the display is asked to save a
     * frame, whose pixels come back through saveingImage and then to the presenter.
     */
    private void saveImage() {
        //播放快门声音
        mPresenter.playKuaiMenSound();
        mCameraDisplay.setSaveImage();
    }

    /**
     * start recording
     */
    private void startRecording() {
        // Recording needs API 18 or later, where MediaMuxer exists; on older versions the whole
        // body is skipped. The new muxer uses the .mp4 extension, and the encoders built below are
        // not stored in this class.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mMuxer = new MediaMuxerWrapper(".mp4");
                // The video encoder is sized to the preview width and height the display reports.
                new MediaVideoEncoder(mMuxer, mMediaEncoderListener, mCameraDisplay.getPreviewWidth(), mCameraDisplay.getPreviewHeight());
                boolean canRecordAudio = CheckAudioPermission.isHasPermission(mContext);
                // Without audio permission the attempt is rolled back: flags cleared, button image
                // reset, recording timer cancelled and the not_find_record toast shown, and
                // prepare and startRecording are not reached.
                if (!canRecordAudio) {
                    mIsRecording = false;
                    mDataBinding.moreLayout.cameraBtn.setImageResource(R.drawable.bg_circle_video_button);
                    mPresenter.cancelRecordingTimer();
                    isAutoRecording = false;
                    Toast.makeText(mContext, getResources().getString(R.string.not_find_record), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Set here as well as by the shutter path, so a countdown recording also blocks
                // swipes and the auto-photo rules.
                mIsRecording = true;
                // The audio encoder joins the same muxer only after the permission check has
                // passed.
                new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
                // A countdown recording is limited to mVideoTime; a manual one is given 3600 * 12
                // = 43200.
                if (isAutoRecording) {
                    //自定时模式
                    mPresenter.startRecordingTimer(mVideoTime);
                } else {
                    //默认录制12小时
                    mPresenter.startRecordingTimer(3600 * 12);
                }
                // prepare comes before startRecording; onPrepared in mMediaEncoderListener is
                // where the display receives the video encoder it writes frames to.
                mMuxer.prepare();
                mMuxer.startRecording();
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * stop recording
     */
    private void stopRecording() {
        // Does nothing before the first recording. Otherwise the output path is read from the
        // muxer, recording stops, and the file is announced to the media scanner by the scan
        // broadcast and, on API 19 and later, through MediaScannerConnection, so gallery apps can
        // list it.
        if (mMuxer != null) {
            Log.e("PPS", " mVideoFilePath " + mVideoFilePath);
            mVideoFilePath = mMuxer.getFilePath();
            mMuxer.stopRecording();
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(mVideoFilePath)));
            sendBroadcast(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                MediaScannerConnection.scanFile(mContext, new String[]{mVideoFilePath}, null, null);
            }
        }
    }

    /**
     * Links the display to the video encoder: onPrepared hands it over so frames can be fed in,
     * and onStopped removes it; audio encoders pass through both callbacks untouched.
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                if (mCameraDisplay != null) {
                    mCameraDisplay.setVideoEncoder((MediaVideoEncoder) encoder);
                }
            }
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                if (mCameraDisplay != null) {
                    mCameraDisplay.setVideoEncoder(null);
                }
            }
        }
    };


    /**
     * switch to shoot pictures
     */
    private void initPicture() {
        // Both callers, a swipe and the picture label, cancel the countdown before this runs; it
        // then hides the recording-length picker and shows the photo button image.
        isPicture = true;
        mDataBinding.moreLayout.mTimePick.setVisibility(View.GONE);
        mDataBinding.moreLayout.modelPicture.setTextColor(getResources().getColor(R.color.white));
        mDataBinding.moreLayout.modelVideo.setTextColor(getResources().getColor(R.color.text_hint_color));
        mDataBinding.moreLayout.cameraBtn.setImageDrawable(getResources().getDrawable(R.drawable.pic_icon));
    }

    /**
     * switch to record videos
     */
    private void initVideo() {
        // Video mode cancels a running countdown and hides its text, since a countdown reaching 0
        // in video mode starts a recording, then shows the length picker.
        isPicture = false;
        mPresenter.cancelAutoPhotoTimer();
        mHandler.sendEmptyMessage(297);
        mDataBinding.moreLayout.mTimePick.setVisibility(View.VISIBLE);
        mDataBinding.moreLayout.modelVideo.setTextColor(getResources().getColor(R.color.white));
        mDataBinding.moreLayout.modelPicture.setTextColor(getResources().getColor(R.color.text_hint_color));
        mDataBinding.moreLayout.cameraBtn.setImageDrawable(getResources().getDrawable(R.drawable.video_icon));
    }


    /**
     * True while the system write-permission prompt is open; onPause then keeps the camera
     * running, and the permission result clears it.
     */
    private boolean mPermissionDialogShowing = false;
    private static final int PERMISSION_REQUEST_WRITE_PERMISSION = 1001;

    /**
     * Below API 23 storage permission is granted at install, so only newer versions check at
     * runtime.
     */
    private boolean isWritePermissionAllowed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The flag is raised before the prompt appears, so the pause the prompt causes leaves
            // the camera running.
            mPermissionDialogShowing = true;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the write-permission request is handled, and only by lowering
        // mPermissionDialogShowing; the picture is not retried here.
        LogUtil.e("FaceTrack", "onRequestPermissionsResult");
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_PERMISSION: {
                mPermissionDialogShowing = false;
                int cameraAudioPermission = grantResults[0];
                return;
            }
        }
    }

    /**
     * Width of the axis along which the face is centred; drawFaceRect sets it to the overlay width
     * and roteFaceBle then overrides it per orientation.
     */
    private int canvasWidth;

    /**
     * Turns the latest face box into Bluetooth spin commands. It measures the free space on both
     * sides of the face, then dispatches: deviceMac 6 or more uses execAlgorithm4, 5 uses
     * execAlgorithm3, and lower values use the inline rules below, chosen by BleCodeUtils.is50ms
     * and isAfterCamera.
     */
    private void roteFaceBle() {
        if (reRect == null) {
            return;
        }
        // These margins stay only when isVertical is none of the three known strings; each named
        // orientation recomputes them.
        double left = reRect.left;
        double right = canvasWidth - reRect.right;
        if (isVertical.equals("V_D")) {
            // Portrait measures along the box's x axis against phoneWidth: with phoneWidth 1080
            // and a box from left 200 to right 500, left is 200 and right is 580.
            left = reRect.left;
            canvasWidth = phoneWidth;
            right = canvasWidth - reRect.right;
        } else if (isVertical.equals("H_L")) {
            // Both landscape strings take the margins from the box's top and bottom against
            // phoneHeight; H_L and H_R differ only later, where H_R exchanges spin directions.
            canvasWidth = phoneHeight;
            right = canvasWidth - reRect.bottom;
            left = reRect.top;
        } else if (isVertical.equals("H_R")) {
            canvasWidth = phoneHeight;
            right = canvasWidth - reRect.bottom;
            left = reRect.top;
        }
        // Face width comes from left and right in every orientation. Continuing the portrait
        // example: faceWidth 300, offset = 1080 / 2 - 200 - 300 / 2 = 190, positive while the face
        // centre sits left of the canvas centre, and canWidth = |1080 - 300| = 780.
        int faceWidth = reRect.right - reRect.left;
        int offset = (int) (canvasWidth / 2 - left - faceWidth / 2);
        int canWidth = Math.abs(canvasWidth - faceWidth);

        // The offsets feed only execAlgorithm4; execAlgorithm3 and the inline rules judge mainly
        // by the ratio of the two margins.
        if (MyApplication.deviceMac >= 6) {
            execAlgorithm4(offset, left, right, canWidth, faceWidth);
        } else if (MyApplication.deviceMac == 5) {
            execAlgorithm3(faceWidth, left, right);
        } else {
            // In the is50ms branch a face inside the frame gets 50ms-named turns resent on every
            // off-centre frame, and a face across an edge gets 12700ms-named turns resent on every
            // frame.
            if (BleCodeUtils.is50ms) {
                // Rear and front camera branches run the same tests with left and right commands
                // exchanged, and H_R exchanges them once more.
                if (isAfterCamera) {
                    // A face at least 60% of the width is judged by reRect.right alone. With
                    // canvasWidth 1080 and faceWidth 700 the limits are 350 and 1430: right below
                    // 350 turns one way, above 1430 the other, and in between a stop is sent if
                    // isWriteData holds a turn. Each big-face turn is sent once until that stop.
                    if (faceWidth >= canvasWidth * 0.6) {
                        isWrite = false;
                        if (reRect.right < faceWidth * 0.5 && !isWriteData) {
                            LogUtil.e("FaceTrack", "脸大偏左");
                            isWriteData = true;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            }
                        } else if (reRect.right > canvasWidth + faceWidth * 0.5 && !isWriteData) {
                            LogUtil.e("FaceTrack", "脸大偏右");
                            isWriteData = true;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            }
                        } else if (reRect.right > faceWidth * 0.5 && reRect.right < canvasWidth + faceWidth * 0.5 && isWriteData) {
                            LogUtil.e("FaceTrack", "脸太靠近且居中,不计算偏差");
                            mPresenter.controlBleState(BleCodeUtils.stopSpin);
                            isWriteData = false;
                        }
                    } else {
                        // Both margins positive means the face is fully inside. A latched edge
                        // turn is stopped first, then ratio = left / right is compared with the
                        // band 0.47 to 2.1, two nearly reciprocal limits: left 600 and right 200
                        // give 3.0 and a turn, while left 300 and right 300 give 1.0 and a stop if
                        // a turn is latched.
                        if (left > 0) {
                            if (right > 0) {
                                if (isWrite) {
                                    isWrite = false;
                                    mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                    LogUtil.e("FaceTrack", "停止");
                                }
                                double ratio = left / right;
                                LogUtil.e("FaceRatio", "结果是: " + ratio);
                                if (ratio > 2.1) {
                                    LogUtil.e("FaceTrack", "偏右");
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpin50ms);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpin50ms);
                                    }
                                    isWriteData = true;
                                } else if (ratio < 0.47) {
                                    LogUtil.e("FaceTrack", "偏左");
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpin50ms);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpin50ms);
                                    }
                                    isWriteData = true;
                                } if (ratio >= 0.47 && ratio <= 2.1 && isWriteData) {
                                    LogUtil.e("FaceTrack", "停止");
                                    mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                    isWriteData = false;
                                }
                            } else {
                                // A right margin of zero or less means the face has run past the
                                // right edge; an edge turn is sent and isWrite marks it so the
                                // first frame back inside stops it.
                                isWriteData = false;
                                LogUtil.e("FaceTrack", "越界偏右");
                                if (isVertical.equals("H_R")) {
                                    mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                                } else {
                                    mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                                }
                                isWrite = true;
                            }
                        } else if (right > 0) {
                            // A left margin of zero or less with room on the right means the face
                            // is past the left edge; when both margins are zero or negative
                            // nothing is sent.
                            isWriteData = false;
                            LogUtil.e("FaceTrack", "越界偏左");
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            }
                            isWrite = true;
                        }
                    }
                } else {
                    // Front camera: the same tests as the rear branch with each left and right
                    // command exchanged.
                    if (faceWidth >= canvasWidth * 0.6) {
                        isWrite = false;
                        if (reRect.right < faceWidth * 0.5 && !isWriteData) {
                            LogUtil.e("FaceTrack", "脸大偏左");
                            isWriteData = true;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            }
                        } else if (reRect.right > canvasWidth + faceWidth * 0.5 && !isWriteData) {
                            LogUtil.e("FaceTrack", "脸大偏右");
                            isWriteData = true;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            }
                        } else if (reRect.right > faceWidth * 0.5 && reRect.right < canvasWidth + faceWidth * 0.5 && isWriteData) {
                            LogUtil.e("FaceTrack", "脸太靠近且居中,不计算偏差");
                            mPresenter.controlBleState(BleCodeUtils.stopSpin);
                            isWriteData = false;
                        }
                    } else {
                        if (left > 0) {
                            if (right > 0) {
                                if (isWrite) {
                                    isWrite = false;
                                    mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                    LogUtil.e("FaceTrack", "进入停止");
                                }
                                double ratio = left / right;
                                LogUtil.e("FaceRatio", "结果是: " + ratio);
                                if (ratio > 2.1) {
                                    LogUtil.e("FaceTrack", "偏右");
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpin50ms);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpin50ms);
                                    }
                                    isWriteData = true;
                                } else if (ratio < 0.47) {
                                    LogUtil.e("FaceTrack", "偏左");
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpin50ms);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpin50ms);
                                    }
                                    isWriteData = true;
                                } if (ratio >= 0.47 && ratio <= 2.1 && isWriteData) {
                                    LogUtil.e("FaceTrack", "停止");
                                    mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                    isWriteData = false;
                                }
                            } else {
                                isWriteData = false;
                                LogUtil.e("FaceTrack", "越界偏右");
                                if (isVertical.equals("H_R")) {
                                    mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                                } else {
                                    mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                                }
                                isWrite = true;
                            }
                        } else if (right > 0) {
                            isWriteData = false;
                            LogUtil.e("FaceTrack", "越界偏左");
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            }
                            isWrite = true;
                        }
                    }
                }
            } else {
                // Without is50ms the turns are Never-named commands sent once and latched until a
                // stopSpin; inside the frame the band narrows to 0.58 to 1.7, and edge turns go
                // out only while isWrite is clear.
                if (isAfterCamera) {
                    if (faceWidth >= canvasWidth * 0.6) {
                        isWrite = false;
                        if (reRect.right < faceWidth * 0.5 && !isWriteData) {
                            isWriteData = true;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.rightSpinNever);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.leftSpinNever);
                            }
                        } else if (reRect.right > canvasWidth + faceWidth * 0.5 && !isWriteData) {
                            isWriteData = true;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.leftSpinNever);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.rightSpinNever);
                            }
                        } else if (reRect.right > faceWidth * 0.5 && reRect.right < canvasWidth + faceWidth * 0.5 && isWriteData) {
                            mPresenter.controlBleState(BleCodeUtils.stopSpin);
                            isWriteData = false;
                        }
                    } else {
                        if (left > 0) {
                            if (right > 0) {
                                //计量
                                if (isWrite) {
                                    isWrite = false;
                                    mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                }
                                double ratio = left / right;
                                // Example: left 500 and right 250 give 2.0, above 1.7, so one
                                // 5500Speed command goes out and isWriteData keeps it from being
                                // resent; the stop comes once the ratio is back between 0.58 and
                                // 1.7.
                                if (ratio > 1.7 && !isWriteData) {
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpinNever5500Speed);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpinNever5500Speed);
                                    }
                                    isWriteData = true;
                                } else if (ratio < 0.58 && !isWriteData) {
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpinNever5500Speed);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpinNever5500Speed);
                                    }
                                    isWriteData = true;
                                } else if (ratio >= 0.58 && ratio <= 1.7 && isWriteData) {
                                    mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                    isWriteData = false;
                                }
                            } else {
                                // Past the right edge isWriteData is cleared and a turn goes out
                                // only if isWrite is clear, so it is sent once per excursion and
                                // stopped when the face returns.
                                isWriteData = false;
                                if (!isWrite) {
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpinNever);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpinNever);
                                    }
                                    isWrite = true;
                                }
                            }
                        } else if (right > 0) {
                            isWriteData = false;
                            if (!isWrite) {
                                if (isVertical.equals("H_R")) {
                                    mPresenter.controlBleState(BleCodeUtils.rightSpinNever);
                                } else {
                                    mPresenter.controlBleState(BleCodeUtils.leftSpinNever);
                                }
                                isWrite = true;
                            }
                        }
                    }
                } else {
                    // Front camera without is50ms: the rear branch above with left and right
                    // commands exchanged.
                    if (faceWidth >= canvasWidth * 0.6) {
                        isWrite = false;
                        if (reRect.right < faceWidth * 0.5 && !isWriteData) {
                            isWriteData = true;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.leftSpinNever);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.rightSpinNever);
                            }
                        } else if (reRect.right > canvasWidth + faceWidth * 0.5 && !isWriteData) {
                            isWriteData = true;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.rightSpinNever);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.leftSpinNever);
                            }
                        } else if (reRect.right > faceWidth * 0.5 && reRect.right < canvasWidth + faceWidth * 0.5 && isWriteData) {
                            mPresenter.controlBleState(BleCodeUtils.stopSpin);
                            isWriteData = false;
                        }
                    } else {
                        if (left > 0) {
                            if (right > 0) {
                                //计量
                                if (isWrite) {
                                    isWrite = false;
                                    mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                }
                                double ratio = left / right;
                                if (ratio > 1.7 && !isWriteData) {
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpinNever5500Speed);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpinNever5500Speed);
                                    }
                                    isWriteData = true;
                                } else if (ratio < 0.58 && !isWriteData) {
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpinNever5500Speed);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpinNever5500Speed);
                                    }
                                    isWriteData = true;
                                } else if (ratio >= 0.58 && ratio <= 1.7 && isWriteData) {
                                    mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                    isWriteData = false;
                                }
                            } else {
                                isWriteData = false;
                                if (!isWrite) {
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpinNever);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpinNever);
                                    }
                                    isWrite = true;
                                }
                            }
                        } else if (right > 0) {
                            isWriteData = false;
                            if (!isWrite) {
                                if (isVertical.equals("H_R")) {
                                    mPresenter.controlBleState(BleCodeUtils.leftSpinNever);
                                } else {
                                    mPresenter.controlBleState(BleCodeUtils.rightSpinNever);
                                }
                                isWrite = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * spin control algorithm
     *
     * @param center      人脸中心相对画面中心的水平偏移
     * @param leftSide    左侧距离
     * @param rightSide   右侧距离
     * @param absOffset   画面宽度与人脸宽度之差的绝对值
     * @param faceWidth 人脸宽度
     */
    private void execAlgorithm4(int center, double leftSide, double rightSide, int absOffset, int faceWidth) {
        // Centre-offset steering for deviceMac 6 and up. Three listed device models subtract 70
        // from |center|, all others 120, and the turn value is (|center| - base) * 0.2 truncated,
        // so center 220 gives 30 on the listed models and 20 on others. Offsets within ±120 send
        // STOP_SPIN only on the first ten such frames after a turn, since count is reset to 0 by
        // every turn.
        if (MyApplication.deviceModel.equals("TAS-AN00") || MyApplication.deviceModel.equals("LIO-AN00") || MyApplication.deviceModel.equals("VOG-AL10")) {
            if (isAfterCamera) {
                // A face at least half the width skips the edge tests and is steered only by its
                // centre offset.
                if (faceWidth >= canvasWidth * 0.5) {
                    // center above 120 means the face centre is more than 120 px left of the
                    // canvas centre; below -120 means right of it.
                    if (center > 120) {
                        count = 0;
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                        }
                    } else if (center < -120) {
                        count = 0;
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                        }
                    } else {
                        if (count++ < 10) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                        }
                    }
                } else {
                    // For a narrower face, a right margin below zero means it crosses the right
                    // edge and a left margin below zero the left edge; either turns by absOffset,
                    // |canvasWidth - faceWidth|, for example 780 for a 300 px face on 1080.
                    // Otherwise the centre offset decides as above.
                    if (leftSide > 0 && rightSide < 0) {
                        Log.e("FaceTrack", "越界偏右");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, absOffset, 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, absOffset, 12750);
                        }
                    } else if (leftSide < 0 && rightSide > 0) {
                        Log.e("FaceTrack", "越界偏左");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, absOffset, 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, absOffset, 12750);
                        }
                    } else {
                        if (center > 120) {
                            count = 0;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                            }
                        } else if (center < -120) {
                            count = 0;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                            }
                        } else {
                            if (count++ < 10) {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                            }
                        }
                    }
                }
            } else {
                // Front camera on the listed models: the same tests with left and right spins
                // exchanged.
                if (faceWidth >= canvasWidth * 0.5) {
                    if (center > 120) {
                        count = 0;
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                        }
                    } else if (center < -120) {
                        count = 0;
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                        }
                    } else {
                        if (count++ < 10) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                        }
                    }
                } else {
                    if (leftSide > 0 && rightSide < 0) {
                        Log.e("FaceTrack", "越界偏右");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, absOffset, 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, absOffset, 12750);
                        }
                    } else if (leftSide < 0 && rightSide > 0) {
                        Log.e("FaceTrack", "越界偏左");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, absOffset, 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, absOffset, 12750);
                        }
                    } else {
                        if (center > 120) {
                            count = 0;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                            }
                        } else if (center < -120) {
                            count = 0;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 70) * 0.2), 12750);
                            }
                        } else {
                            if (count++ < 10) {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                            }
                        }
                    }
                }
            }
        } else {
            // Other models: the same structure with base 120, so the turn value starts near 0 at
            // the dead-zone edge; center 130 gives (130 - 120) * 0.2 = 2, while the listed models
            // would give 12.
            if (isAfterCamera) {
                if (faceWidth >= canvasWidth * 0.5) {
                    if (center > 120) {
                        count = 0;
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                        }
                    } else if (center < -120) {
                        count = 0;
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                        }
                    } else {
                        if (count++ < 10) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                        }
                    }
                } else {
                    if (leftSide > 0 && rightSide < 0) {
                        Log.e("FaceTrack", "越界偏右");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, absOffset, 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, absOffset, 12750);
                        }
                    } else if (leftSide < 0 && rightSide > 0) {
                        Log.e("FaceTrack", "越界偏左");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, absOffset, 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, absOffset, 12750);
                        }
                    } else {
                        if (center > 120) {
                            count = 0;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                            }
                        } else if (center < -120) {
                            count = 0;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                            }
                        } else {
                            if (count++ < 10) {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                            }
                        }
                    }
                }
            } else {
                // Front camera on the other models: the rear-camera rules with left and right
                // spins exchanged.
                if (faceWidth >= canvasWidth * 0.5) {
                    if (center > 120) {
                        count = 0;
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                        }
                    } else if (center < -120) {
                        count = 0;
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                        }
                    } else {
                        if (count++ < 10) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                        }
                    }
                } else {
                    if (leftSide > 0 && rightSide < 0) {
                        Log.e("FaceTrack", "越界偏右");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, absOffset, 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, absOffset, 12750);
                        }
                    } else if (leftSide < 0 && rightSide > 0) {
                        Log.e("FaceTrack", "越界偏左");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, absOffset, 12750);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, absOffset, 12750);
                        }
                    } else {
                        if (center > 120) {
                            count = 0;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                            }
                        } else if (center < -120) {
                            count = 0;
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(center) - 120) * 0.2), 12750);
                            }
                        } else {
                            if (count++ < 10) {
                                mPresenter.controlBleState(BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * band-based control algorithm
     *
     * @param faceWidth 脸宽度
     * @param leftSide 左侧安全距离
     * @param rightSide 右侧安全距离
     */
    private void execAlgorithm3(int faceWidth, double leftSide, double rightSide) {
        // Band steering for deviceMac 5, by face width as a share of canvasWidth, checked widest
        // first so a width exactly on a boundary joins the wider band. At 60% or more only
        // reRect.right is judged. From 50% to 60%, 40% to 50% and 25% to 40% the margin ratio is
        // tested against 0.47 to 2.1 with 250ms, 100ms and 100ms named commands; below 25% latched
        // 12700ms named turns are used. Each band returns, so no later band runs.
        if (isAfterCamera) {
            if (faceWidth >= canvasWidth * 0.6) {
                isWrite = false;
                if (reRect.right < faceWidth * 0.5 && !isWriteData) {
                    LogUtil.e("FaceTrack", "脸大偏左");
                    isWriteData = true;
                    if (isVertical.equals("H_R")) {
                        mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                    } else {
                        mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                    }
                } else if (reRect.right > canvasWidth + faceWidth * 0.5 && !isWriteData) {
                    LogUtil.e("FaceTrack", "脸大偏右");
                    isWriteData = true;
                    if (isVertical.equals("H_R")) {
                        mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                    } else {
                        mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                    }
                } else if (reRect.right > faceWidth * 0.5 && reRect.right < canvasWidth + faceWidth * 0.5 && isWriteData) {
                    LogUtil.e("FaceTrack", "脸太靠近且居中,不计算偏差");
                    mPresenter.controlBleState(BleCodeUtils.stopSpin);
                    isWriteData = false;
                }
            } else {
                if (faceWidth <= canvasWidth * 0.6 && faceWidth >= canvasWidth * 0.5) {
                    if (leftSide > 0) {
                        if (rightSide > 0) {
                            if (isWrite) {
                                isWrite = false;
                                mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                LogUtil.e("FaceTrack", "进入停止");
                            }
                            double ratio = leftSide / rightSide;
                            LogUtil.e("FaceRatio", "结果是: " + ratio);
                            // Turns in this band are spaced by count: count++ > 13 holds once
                            // count has reached 14, so from 0 a turn may go out on every fifteenth
                            // frame, after which count restarts at 0.
                            if (count++ > 13) {
                                count = 0;
                                if (ratio > 2.1) {
                                    LogUtil.e("FaceTrack", "偏右");
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpin250ms);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpin250ms);
                                    }
                                    isWriteData = true;
                                } else if (ratio < 0.47) {
                                    LogUtil.e("FaceTrack", "偏左");
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpin250ms);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpin250ms);
                                    }
                                    isWriteData = true;
                                }
                            }
                            // The stop test runs on every frame even when count held back a turn,
                            // so a face back in the band is stopped on its first centred frame.
                            if (ratio >= 0.47 && ratio <= 2.1 && isWriteData) {
                                LogUtil.e("FaceTrack", "停止");
                                mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                isWriteData = false;
                            }
                        } else {
                            // Edge turns in every band are resent on each frame and marked in
                            // isWrite, as in roteFaceBle's is50ms branch.
                            isWriteData = false;
                            LogUtil.e("FaceTrack", "越界偏右");
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            }
                            isWrite = true;
                        }
                    } else if (rightSide > 0) {
                        isWriteData = false;
                        LogUtil.e("FaceTrack", "越界偏左");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                        }
                        isWrite = true;
                    }
                    return;
                }

                if (faceWidth <= canvasWidth * 0.5 && faceWidth >= canvasWidth * 0.4) {
                    if (leftSide > 0) {
                        if (rightSide > 0) {
                            if (isWrite) {
                                isWrite = false;
                                mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                LogUtil.e("FaceTrack", "进入停止");
                            }
                            double ratio = leftSide / rightSide;
                            LogUtil.e("FaceRatio", "结果是: " + ratio);
                            // count++ > 2 lets a turn out on every fourth frame, counting from 0.
                            if (count++ > 2) {
                                count = 0;
                                if (ratio > 2.1) {
                                    LogUtil.e("FaceTrack", "偏右");
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpin100ms);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpin100ms);
                                    }
                                    isWriteData = true;
                                } else if (ratio < 0.47) {
                                    LogUtil.e("FaceTrack", "偏左");
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpin100ms);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpin100ms);
                                    }
                                    isWriteData = true;
                                }
                            }
                            if (ratio >= 0.47 && ratio <= 2.1 && isWriteData) {
                                LogUtil.e("FaceTrack", "停止");
                                mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                isWriteData = false;
                            }
                        } else {
                            isWriteData = false;
                            LogUtil.e("FaceTrack", "越界偏右");
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            }
                            isWrite = true;
                        }
                    } else if (rightSide > 0) {
                        isWriteData = false;
                        LogUtil.e("FaceTrack", "越界偏左");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                        }
                        isWrite = true;
                    }
                    return;
                }

                if (faceWidth <= canvasWidth * 0.4 && faceWidth >= canvasWidth * 0.25) {
                    if (leftSide > 0) {
                        if (rightSide > 0) {
                            if (isWrite) {
                                isWrite = false;
                                mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                LogUtil.e("FaceTrack", "进入停止");
                            }
                            double ratio = leftSide / rightSide;
                            LogUtil.e("FaceRatio", "结果是: " + ratio);
                            // From 25% to 40% a turn is resent on every off-centre frame, without
                            // spacing.
                            if (ratio > 2.1) {
                                LogUtil.e("FaceTrack", "偏右");
                                if (isVertical.equals("H_R")) {
                                    mPresenter.controlBleState(BleCodeUtils.leftSpin100ms);
                                } else {
                                    mPresenter.controlBleState(BleCodeUtils.rightSpin100ms);
                                }
                                isWriteData = true;
                            } else if (ratio < 0.47) {
                                LogUtil.e("FaceTrack", "偏左");
                                if (isVertical.equals("H_R")) {
                                    mPresenter.controlBleState(BleCodeUtils.rightSpin100ms);
                                } else {
                                    mPresenter.controlBleState(BleCodeUtils.leftSpin100ms);
                                }
                                isWriteData = true;
                            } if (ratio >= 0.47 && ratio <= 2.1 && isWriteData) {
                                LogUtil.e("FaceTrack", "停止");
                                mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                isWriteData = false;
                            }
                        } else {
                            isWriteData = false;
                            LogUtil.e("FaceTrack", "越界偏右");
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            }
                            isWrite = true;
                        }
                    } else if (rightSide > 0) {
                        isWriteData = false;
                        LogUtil.e("FaceTrack", "越界偏左");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                        }
                        isWrite = true;
                    }
                    return;
                }

                if (leftSide > 0) {
                    if (rightSide > 0) {
                        if (isWrite) {
                            isWrite = false;
                            mPresenter.controlBleState(BleCodeUtils.stopSpin);
                            LogUtil.e("FaceTrack", "进入停止");
                        }
                        double ratio = leftSide / rightSide;
                        LogUtil.e("FaceRatio", "结果是: " + ratio);
                        // Below 25% a turn is sent once and latched by isWriteData until the ratio
                        // returns to the 0.47 to 2.1 band or an edge path clears it.
                        if (ratio > 2.1 && !isWriteData) {
                            LogUtil.e("FaceTrack", "偏右");
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            }
                            isWriteData = true;
                        } else if (ratio < 0.47 && !isWriteData) {
                            LogUtil.e("FaceTrack", "偏左");
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            }
                            isWriteData = true;
                        } if (ratio >= 0.47 && ratio <= 2.1 && isWriteData) {
                            LogUtil.e("FaceTrack", "停止");
                            mPresenter.controlBleState(BleCodeUtils.stopSpin);
                            isWriteData = false;
                        }
                    } else {
                        isWriteData = false;
                        LogUtil.e("FaceTrack", "越界偏右");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                        }
                        isWrite = true;
                    }
                } else if (rightSide > 0) {
                    isWriteData = false;
                    LogUtil.e("FaceTrack", "越界偏左");
                    if (isVertical.equals("H_R")) {
                        mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                    } else {
                        mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                    }
                    isWrite = true;
                }
            }
        } else {
            // Front camera: every band of the rear branch with left and right commands exchanged.
            if (faceWidth >= canvasWidth * 0.6) {
                isWrite = false;
                if (reRect.right < faceWidth * 0.5 && !isWriteData) {
                    LogUtil.e("FaceTrack", "脸大偏左");
                    isWriteData = true;
                    if (isVertical.equals("H_R")) {
                        mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                    } else {
                        mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                    }
                } else if (reRect.right > canvasWidth + faceWidth * 0.5 && !isWriteData) {
                    LogUtil.e("FaceTrack", "脸大偏右");
                    isWriteData = true;
                    if (isVertical.equals("H_R")) {
                        mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                    } else {
                        mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                    }
                } else if (reRect.right > faceWidth * 0.5 && reRect.right < canvasWidth + faceWidth * 0.5 && isWriteData) {
                    LogUtil.e("FaceTrack", "脸太靠近且居中,不计算偏差");
                    mPresenter.controlBleState(BleCodeUtils.stopSpin);
                    isWriteData = false;
                }
            } else {
                if (faceWidth <= canvasWidth * 0.6 && faceWidth >= canvasWidth * 0.5) {
                    if (leftSide > 0) {
                        if (rightSide > 0) {
                            if (isWrite) {
                                isWrite = false;
                                mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                LogUtil.e("FaceTrack", "进入停止");
                            }
                            double ratio = leftSide / rightSide;
                            LogUtil.e("FaceRatio", "结果是: " + ratio);
                            if (count++ > 13) {
                                count = 0;
                                if (ratio > 2.1) {
                                    LogUtil.e("FaceTrack", "偏右");
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpin250ms);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpin250ms);
                                    }
                                    isWriteData = true;
                                } else if (ratio < 0.47) {
                                    LogUtil.e("FaceTrack", "偏左");
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpin250ms);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpin250ms);
                                    }
                                    isWriteData = true;
                                }
                            }
                            if (ratio >= 0.47 && ratio <= 2.1 && isWriteData) {
                                LogUtil.e("FaceTrack", "停止");
                                mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                isWriteData = false;
                            }
                        } else {
                            isWriteData = false;
                            LogUtil.e("FaceTrack", "越界偏右");
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            }
                            isWrite = true;
                        }
                    } else if (rightSide > 0) {
                        isWriteData = false;
                        LogUtil.e("FaceTrack", "越界偏左");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                        }
                        isWrite = true;
                    }
                    return;
                }

                if (faceWidth <= canvasWidth * 0.5 && faceWidth >= canvasWidth * 0.4) {
                    if (leftSide > 0) {
                        if (rightSide > 0) {
                            if (isWrite) {
                                isWrite = false;
                                mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                LogUtil.e("FaceTrack", "进入停止");
                            }
                            double ratio = leftSide / rightSide;
                            LogUtil.e("FaceRatio", "结果是: " + ratio);
                            if (count++ > 2) {
                                count = 0;
                                if (ratio > 2.1) {
                                    LogUtil.e("FaceTrack", "偏右");
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpin100ms);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpin100ms);
                                    }
                                    isWriteData = true;
                                } else if (ratio < 0.47) {
                                    LogUtil.e("FaceTrack", "偏左");
                                    if (isVertical.equals("H_R")) {
                                        mPresenter.controlBleState(BleCodeUtils.leftSpin100ms);
                                    } else {
                                        mPresenter.controlBleState(BleCodeUtils.rightSpin100ms);
                                    }
                                    isWriteData = true;
                                }
                            }
                            if (ratio >= 0.47 && ratio <= 2.1 && isWriteData) {
                                LogUtil.e("FaceTrack", "停止");
                                mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                isWriteData = false;
                            }
                        } else {
                            isWriteData = false;
                            LogUtil.e("FaceTrack", "越界偏右");
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            }
                            isWrite = true;
                        }
                    } else if (rightSide > 0) {
                        isWriteData = false;
                        LogUtil.e("FaceTrack", "越界偏左");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                        }
                        isWrite = true;
                    }
                    return;
                }

                if (faceWidth <= canvasWidth * 0.4 && faceWidth >= canvasWidth * 0.25) {
                    if (leftSide > 0) {
                        if (rightSide > 0) {
                            if (isWrite) {
                                isWrite = false;
                                mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                LogUtil.e("FaceTrack", "进入停止");
                            }
                            double ratio = leftSide / rightSide;
                            LogUtil.e("FaceRatio", "结果是: " + ratio);
                            if (ratio > 2.1) {
                                LogUtil.e("FaceTrack", "偏右");
                                if (isVertical.equals("H_R")) {
                                    mPresenter.controlBleState(BleCodeUtils.rightSpin100ms);
                                } else {
                                    mPresenter.controlBleState(BleCodeUtils.leftSpin100ms);
                                }
                                isWriteData = true;
                            } else if (ratio < 0.47) {
                                LogUtil.e("FaceTrack", "偏左");
                                if (isVertical.equals("H_R")) {
                                    mPresenter.controlBleState(BleCodeUtils.leftSpin100ms);
                                } else {
                                    mPresenter.controlBleState(BleCodeUtils.rightSpin100ms);
                                }
                                isWriteData = true;
                            } if (ratio >= 0.47 && ratio <= 2.1 && isWriteData) {
                                LogUtil.e("FaceTrack", "停止");
                                mPresenter.controlBleState(BleCodeUtils.stopSpin);
                                isWriteData = false;
                            }
                        } else {
                            isWriteData = false;
                            LogUtil.e("FaceTrack", "越界偏右");
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            }
                            isWrite = true;
                        }
                    } else if (rightSide > 0) {
                        isWriteData = false;
                        LogUtil.e("FaceTrack", "越界偏左");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                        }
                        isWrite = true;
                    }
                    return;
                }

                if (leftSide > 0) {
                    if (rightSide > 0) {
                        if (isWrite) {
                            isWrite = false;
                            mPresenter.controlBleState(BleCodeUtils.stopSpin);
                            LogUtil.e("FaceTrack", "进入停止");
                        }
                        double ratio = leftSide / rightSide;
                        LogUtil.e("FaceRatio", "结果是: " + ratio);
                        if (ratio > 2.1 && !isWriteData) {
                            LogUtil.e("FaceTrack", "偏右");
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            }
                            isWriteData = true;
                        } else if (ratio < 0.47 && !isWriteData) {
                            LogUtil.e("FaceTrack", "偏左");
                            if (isVertical.equals("H_R")) {
                                mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                            } else {
                                mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                            }
                            isWriteData = true;
                        } if (ratio >= 0.47 && ratio <= 2.1 && isWriteData) {
                            LogUtil.e("FaceTrack", "停止");
                            mPresenter.controlBleState(BleCodeUtils.stopSpin);
                            isWriteData = false;
                        }
                    } else {
                        isWriteData = false;
                        LogUtil.e("FaceTrack", "越界偏右");
                        if (isVertical.equals("H_R")) {
                            mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                        } else {
                            mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                        }
                        isWrite = true;
                    }
                } else if (rightSide > 0) {
                    isWriteData = false;
                    LogUtil.e("FaceTrack", "越界偏左");
                    if (isVertical.equals("H_R")) {
                        mPresenter.controlBleState(BleCodeUtils.leftSpin12700ms);
                    } else {
                        mPresenter.controlBleState(BleCodeUtils.rightSpin12700ms);
                    }
                    isWrite = true;
                }
            }
        }
    }

    private ShowUserDialogBinding binding;

    /**
     * show the userinfo dialog
     */
    public void showUserDialog(boolean isfirst) {
        // Builds the agreement dialog. On first run it cannot be dismissed by back or an outside
        // touch, cancel closes the activity, and only continuing with the box checked or pressing
        // mShowText stores ISFIRST as false. Opened from userInfoTv it is cancelable and shows
        // only the first three children of its parent layout.
        final Dialog dialog = new Dialog(mContext, R.style.dialog);
        // The binding is kept in a field so setUserInfoState can reach it; each call replaces it
        // with the new dialog's binding.
        binding = DataBindingUtil.inflate(LayoutInflater.from(mContext), R.layout.show_user_dialog, null, true);
        // The first-run and later views use different top backgrounds.
        if (isfirst) {
            binding.topview.setBackgroundResource(R.drawable.usetinfo_top_bg);
        } else {
            binding.topview.setBackgroundResource(R.drawable.faceback_bg);
        }
        binding.mContent.setText(R.string.user_agreement);
        // Cancel dismisses the dialog and finishes this activity in both views.
        binding.mCancelText.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        // mShowText starts disabled and is enabled only when the user box is checked.
        binding.mShowText.setFocusable(false);
        binding.mShowText.setEnabled(false);
        // Two clickable spans in the agreement text: index 0 opens ChineseUserWebViewActivity or
        // EnglishUserWebViewActivity, and index 1 the matching privacy policy activity, chosen by
        // MyTextUtils.isZh.
        MyTextUtils.getBuilder().click(getResources().getString(R.string.user_agreement), getResources().getColor(R.color.blue), new MyTextUtils.OnClickListener() {
            @Override
            public void onClick(int index) {
                switch (index) {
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
                    default:
                        break;
                }
            }
        }, getResources().getString(R.string.user_agreement_title), getResources().getString(R.string.privacy_policy)).clickInto(binding.mContent);

        // Checking enables mShowText with its active background and greys continueTv; unchecking
        // reverses both.
        binding.userCheck.setOnCheckedChangeListener(((button, check) -> {
            if (check) {
                setUserInfoState(true, R.color.text_hint_color);
            } else {
                setUserInfoState(false, R.color.white);
            }
        }));
        binding.continueTv.setOnClickListener(v -> {
            // With the box unchecked, the first press of continueTv only checks it and enables
            // mShowText; a second press stores ISFIRST and closes the dialog.
            if (binding.userCheck.isChecked()) {
                SharePFTool.getInstance().putBooleanValue(Constants.ISFIRST, false);
                dialog.dismiss();
            } else {
                binding.userCheck.setChecked(true);
                setUserInfoState(true, R.color.text_hint_color);
            }
        });
        binding.mShowText.setOnClickListener(v -> {
            SharePFTool.getInstance().putBooleanValue(Constants.ISFIRST, false);
            dialog.dismiss();
        });

        if (!isfirst) {
            // Children from index 3 on are hidden, leaving indices 0 to 2 visible.
            int size = binding.parent.getChildCount();
            for (int index = 0; index < size; index++) {
                if (index > 2) {
                    View view = binding.parent.getChildAt(index);
                    view.setVisibility(View.GONE);
                }
            }
        }
        // Back and outside touches dismiss the dialog only when it is not the first-run view.
        dialog.setCancelable(!isfirst);
        dialog.setCanceledOnTouchOutside(!isfirst);
        dialog.setContentView(binding.getRoot());
        dialog.show();
        // The window size is applied after show: 80% of the screen width and 37% of its height,
        // for example 864 by 888 on a 1080 by 2400 screen.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams localLayoutParams = window.getAttributes();
        localLayoutParams.width = (int) (phoneWidth * 0.8);
        localLayoutParams.height = (int) (phoneHeight * 0.37);
        window.setAttributes(localLayoutParams);
    }


    /**
     * Enables or disables mShowText together with its background, and sets continueTv's text
     * colour from the given colour resource.
     */
    private void setUserInfoState(boolean isEnable, int color) {
        binding.mShowText.setFocusable(isEnable);
        binding.mShowText.setEnabled(isEnable);
        binding.mShowText.setClickable(isEnable);
        if (isEnable) {
            binding.mShowText.setBackgroundResource(R.drawable.sure_btn_bg);
        } else {
            binding.mShowText.setBackgroundResource(R.drawable.sure_btn_unbg);
        }
        binding.continueTv.setTextColor(getResources().getColor(color));
    }

}
