/*
 * Captures the screen while the service runs in the foreground, finds a face in each captured
 * frame and sends Bluetooth LE spin commands chosen from where that face sits. onStartCommand
 * reads the device, the projection result code and its data from the intent, posts the
 * notification, obtains the MediaProjection and asks the presenter for the GATT characteristic.
 * Once getBleUUIDSuccess gets a non-null characteristic, startScreenImage feeds a virtual display
 * at one sixth of the screen size into an ImageReader. Each frame becomes a Bitmap, goes through
 * MTCNN, and the first face box is scaled back to full-screen pixels in reRect. roteFaceBle then
 * picks a command from that rectangle, the camera side, the flags in MyApplication and
 * BleCodeUtils, and fields that carry state from frame to frame.
 */
package com.solnodor.typeface.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.solnodor.common.constant.Constants;
import com.solnodor.typeface.R;
import com.solnodor.typeface.application.MyApplication;
import com.solnodor.typeface.faceutils.Box;
import com.solnodor.typeface.faceutils.MTCNN;
import com.solnodor.typeface.ui.cameraActivity.CameraActivity;
import com.solnodor.typeface.ui.liveActivity.LiveActivity;
import com.solnodor.typeface.util.Accelerometer;
import com.solnodor.typeface.util.BleCodeUtils;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Vector;

/**
 * getBleUUIDSuccess is the contract callback that starts capture; onFailure, start and onFinish do
 * nothing.
 */
public class FaceService extends Service implements FaceServiceContract.IFaceServiceView {
    /**
     * Log tag, used when the presenter reports a null characteristic.
     */
    private String TAG = FaceService.class.getSimpleName();
    private FaceServicePresenterImpl mPresenter;
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic;
    private BleDevice mBleDevice;
    /**
     * Set true by each delivered frame and cleared by closeScreenImage, which also checks it to
     * decide whether to tear down.
     */
    private boolean hasScreen = false;
    /**
     * resultCode and data are the screen-capture permission result from the start intent; data
     * must be non-null or getMediaProjection is never reached.
     */
    private int resultCode;
    private Intent data;
    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Screen density in dpi, passed to the virtual display so it matches the real screen.
     */
    private int mDensity;
    private ImageReader mImageReader;
    /**
     * mHeight and mWidth are full display pixels; the capture uses a sixth of each, and
     * roteFaceBle compares reRect against mWidth.
     */
    private int mHeight;
    private int mWidth;
    private MTCNN mtcnn;
    /**
     * Used only on the deviceMac < 6 paths: true after a long spin is sent for a face crossing a
     * screen edge, so the next frame with the face fully inside sends a single stop.
     */
    private boolean isWrite;
    /**
     * Counts in-frame frames on the non-50ms paths; every seventh one may send a correction spin,
     * then it resets to zero.
     */
    private int writeCount;
    /**
     * Latest face box, scaled up by 6 into full-screen pixels; roteFaceBle reads only this field,
     * not a parameter.
     */
    private Rect reRect;
    /**
     * Latch on the deviceMac < 6 paths: true after a stop following an edge spin, or after a
     * large-face spin, and cleared when the large-face stop is sent or the face crosses an edge
     * again.
     */
    private boolean isWriteData;
    private Accelerometer mAccelerometer;

    /**
     * Runs on the looper given at registration; each frame marks capture as live and passes the
     * image on for detection.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Set on every frame.
            hasScreen = true;
            // acquireLatestImage skips any queued older frame, and try-with-resources closes the
            // image afterwards; with maxImages of 1 an unclosed image would block every later
            // frame.
            try (Image image = reader.acquireLatestImage()) {
                if (image != null) {
                    saveJpeg(image);
                }
            } catch (Exception e) {
                // A failing frame is only printed, so capture goes on with the next one.
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The presenter is created and attached here, before any onStartCommand, because
        // onStartCommand calls getBleUUID on it.
        mPresenter = new FaceServicePresenterImpl();
        mPresenter.setContext(this);
        mPresenter.attachView(this);
        // Screen size, accelerometer and face detector are set up once, so later start commands
        // reuse them.
        initFaceImage();
    }

    private void initFaceImage() {
        // mDensity, mWidth and mHeight are read only here; a later change of display size is not
        // picked up.
        mDensity = getResources().getDisplayMetrics().densityDpi;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        mWidth = point.x;
        mHeight = point.y;
        mAccelerometer = new Accelerometer(getApplicationContext());
        // The detector is built from the app assets once and reused for every frame.
        mtcnn = new MTCNN(getAssets());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves mBleDevice null, so the block below is skipped.
        mBleDevice = intent == null ? null : intent.getParcelableExtra(Constants.BLEDEVICE);
        // Without an intent (a sticky restart) or a "bledevice" extra, no notification, projection
        // or capture is set up.
        if (mBleDevice != null) {
            // startForeground runs before getMediaProjection; recent Android versions only hand
            // out a media projection to a service already in the foreground.
            createNotificationChannel();
            BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(mBleDevice);
            // resultCode defaults to 0 when the extra is missing; data missing makes
            // requireNonNull throw a NullPointerException.
            resultCode = intent.getIntExtra(Constants.RESULT_CODE, 0);
            data = intent.getParcelableExtra(Constants.INTENT);
            mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mMediaProjection = mProjectionManager.getMediaProjection(resultCode, Objects.requireNonNull(data));
            //这里可以获取UUID
            if (mPresenter != null) {
                // Capture starts only when the presenter reports the characteristic through
                // getBleUUIDSuccess. A null characteristic leaves capture off.
                mPresenter.getBleUUID(mBleDevice, gatt);
            }
        }
        // The base Service result is passed through unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    private void createNotificationChannel() {
        // The same id is used for startForeground; stopForeground(true) in onDestroy removes this
        // notification.
        int NOTIFICATION_ID = 110;
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        Intent nfIntent = new Intent(this, LiveActivity.class);
        // Tapping the notification opens LiveActivity; the request code is 0 and no PendingIntent
        // flags are set.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_icon_round))
                .setSmallIcon(R.drawable.ic_icon_round)
                .setContentText(this.getResources().getString(R.string.background_runing))
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The builder's channel id must equal the id of the channel created below, or the
            // notification has no channel on Android O and later.
            builder.setChannelId("notification_id");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW keeps the ongoing notification quiet in the shade.
            NotificationChannel channel = new NotificationChannel("notification_id", "notification_name", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        // Puts the service in the foreground with this notification, which must happen before the
        // projection is requested.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void getBleUUIDSuccess(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        // The field is stored even when null, in which case capture is not started and only an
        // error is logged.
        mBluetoothGattCharacteristic = bluetoothGattCharacteristic;
        if (mBluetoothGattCharacteristic != null) {
            startScreenImage();
        } else {
            Log.e(TAG, " mBluetoothGattCharacteristic is null ");
        }
    }

    /**
     * Needs both the projection data and the device from onStartCommand; without them nothing is
     * created and no frames arrive.
     */
    public void startScreenImage() {
        if (data != null && mBleDevice != null) {
            // the screen is captured at 1/6 of its size
            mImageReader = ImageReader.newInstance(mWidth / 6, mHeight / 6, PixelFormat.RGBA_8888, 1);
            mMediaProjection.registerCallback(new MediaProjection.Callback() {}, null); // required before createVirtualDisplay
            // The virtual display has the reader's size and the real density and renders into the
            // reader's surface, so each screen update becomes an Image.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("Screenshot",
                    mWidth / 6, mHeight / 6, mDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC |
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, mImageReader.getSurface(), null, null);
            // A null handler makes the listener run on the looper of the thread that calls this
            // method.
            mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), null);
        }
    }

    /**
     * Turns the single RGBA plane into a Bitmap and hands it to face detection; no file is
     * written. The bitmap is widened by the row padding so copyPixelsFromBuffer can take whole
     * rows, leaving the padding as extra columns on the right.
     */
    private void saveJpeg(Image image) {
        try {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Example: pixelStride 4, mWidth 1080 and rowStride 768 give 4*1080/6 = 720, so
            // rowPadding is 48 bytes and the bitmap is 180 + 48/4 = 192 pixels wide.
            int rowPadding = rowStride - pixelStride * mWidth / 6;
            Bitmap bitmap = Bitmap.createBitmap(mWidth / 6 + rowPadding / pixelStride, mHeight / 6, Bitmap.Config.ARGB_4444);
            bitmap.copyPixelsFromBuffer(buffer);
            // Detection runs on the same thread as the listener, before the image is closed.
            processImage(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds faces in the reduced frame and, if there is one, stores the first box scaled to
     * full-screen pixels and sends a spin command; with no face nothing is sent, so the last
     * command sent stays in effect.
     */
    public void processImage(Bitmap bmp) {
        try {
            Vector<Box> boxes = mtcnn.detectFaces(bmp, 40);
            if (boxes.size() > 0) {
                // Only the first box is used; any other faces in the frame are ignored.
                Box box = boxes.get(0);
                reRect = box.transform2Rect();
                // Scales the box back up by the capture factor; a box from 30 to 80 in the
                // 180-wide frame becomes 180 to 480 on a 1080-wide screen.
                reRect = new Rect(reRect.left * 6, reRect.top * 6, reRect.right * 6, reRect.bottom * 6);
                roteFaceBle();
            }
        } catch (Exception e) {
            // Detection or command errors are only printed, so one bad frame does not stop
            // capture.
            e.printStackTrace();
        }
    }

    /**
     * Stops the capture, whether or not a frame has come. The flag is cleared first and the reader
     * dropped, so a second call does nothing.
     */
    public void closeScreenImage() {
        if (hasScreen || mImageReader != null) {
            hasScreen = false;
            if (mImageReader != null) {
                mImageReader.close();
                // The virtual display renders into the reader's surface, so both are released
                // together; nulling the reader makes a repeat call a no-op.
                mVirtualDisplay.release();
                mImageReader = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Capture is closed first, then the projection stopped, then the presenter detached, and
        // last the foreground notification removed.
        super.onDestroy();
        closeScreenImage();
        if (mMediaProjection != null) {
            // Stopping the projection ends the permission granted by resultCode and data; a new
            // start intent with fresh data is needed to capture again.
            mMediaProjection.stop();
        }
        if (mPresenter != null) {
            // Detaching keeps the presenter from calling back into this destroyed service.
            mPresenter.detachView();
        }
        stopForeground(true);
    }

    @Override
    public void onFailure(String string) {
    }

    @Override
    public void start() {
    }

    @Override
    public void onFinish() {
    }

    /**
     * Chooses and sends spin commands for the face in reReact's full-screen coordinates. The
     * camera side flips every direction, deviceMac >= 6 sends SPIN with a computed value, and
     * deviceMac < 6 sends preset BleCodeUtils commands, with is50ms picking between two preset
     * styles.
     */
    private void roteFaceBle() {
        int leftDis = reRect.left;
        int rightDis = mWidth - reRect.right;
        int faceWidth = reRect.right - reRect.left;
        // faceCenterDis is screen centre minus face centre, positive when the face sits left of
        // centre: mWidth 1080 with reRect 200..500 gives 540 - 200 - 150 = 190.
        int faceCenterDis = mWidth / 2 - leftDis - faceWidth / 2;
        //脸左右超出屏幕位置
        int panDis = Math.abs(mWidth - faceWidth);
        // Rear and front branches have the same structure but send opposite directions for the
        // same face position.
        if (CameraActivity.isRearCamera) {
            // This branch sends SPIN with a direction and a value computed from the face position,
            // passing 12750 as the last argument.
            if (MyApplication.deviceMac >= 6) {
                // These four model strings subtract 70 from the offset instead of 120, so they get
                // a larger value for the same offset.
                if (MyApplication.deviceModel.equals("VOG-AL10") ||
                        MyApplication.deviceModel.equals("TAS-AN00") ||
                        MyApplication.deviceModel.equals("LIO-AN00") ||
                        MyApplication.deviceModel.equals("JAT-AL00")) {
                    if(faceWidth >= mWidth * 0.50){  // 人脸占比超过0.5时
                        if(faceCenterDis > 120){        // 当人脸偏离屏幕中心距离大于120个像素时
                            // Example: faceCenterDis 190 gives (190 - 70) * 0.20 = 24; the cast
                            // truncates, so 121 gives 51 * 0.20 = 10.2, sent as 10.
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(faceCenterDis) - 70) * 0.20), 12750);
                        }else if(faceCenterDis < -120){
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(faceCenterDis) - 70) * 0.20), 12750);
                        }else{
                            // Within 120 pixels of centre a stop is sent on every frame, with
                            // 12750 in both value slots.
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                        }
                    }else{
                        // Edge checks come before the centre checks, so a face crossing the right
                        // edge (rightDis < 0) gets a spin of panDis rather than the offset
                        // formula.
                        if (leftDis > 0 && rightDis < 0) {
                            Log.e("LiMing", "越界偏右");
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, panDis, 12750);
                        } else if (leftDis < 0 && rightDis > 0) {
                            Log.e("LiMing", "越界偏左");
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, panDis, 12750);
                        } else if (faceCenterDis > 120) {
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(faceCenterDis) - 70) * 0.20), 12750);
                        } else if (faceCenterDis < -120) {
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(faceCenterDis) - 70) * 0.20), 12750);
                        } else {
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                        }
                    }
                }else{
                    // Other models subtract 120, so the value starts near zero just past the
                    // threshold: faceCenterDis 190 gives (190 - 120) * 0.20 = 14.
                    if(faceWidth >= mWidth * 0.50){  // 人脸占比超过0.5时
                        if(faceCenterDis > 120){        // 当人脸偏离屏幕中心距离大于120个像素时
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(faceCenterDis) - 120) * 0.20), 12750);
                        }else if(faceCenterDis < -120){
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(faceCenterDis) - 120) * 0.20), 12750);
                        }else{
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                        }
                    }else{
                        if (leftDis > 0 && rightDis < 0) {
                            Log.e("LiMing", "越界偏右");
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, panDis, 12750);
                        } else if (leftDis < 0 && rightDis > 0) {
                            Log.e("LiMing", "越界偏左");
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, panDis, 12750);
                        } else if (faceCenterDis > 120) {
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(faceCenterDis) - 120) * 0.20), 12750);
                        } else if (faceCenterDis < -120) {
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(faceCenterDis) - 120) * 0.20), 12750);
                        } else {
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                        }
                    }
                }
            } else {
                // deviceMac < 6: is50ms picks short timed spins with a stop once centred;
                // otherwise long spins are sent and throttled.
                if (BleCodeUtils.is50ms) {
                    // Faces at least 60% of the screen wide only get a spin when they hang off an
                    // edge, then a stop once their centre is back on screen.
                    if (faceWidth >= mWidth * 0.6) {
                        isWrite = false;
                        if (isWriteData) {
                            // right - faceWidth/2 is the face centre, so this holds when the
                            // centre is on screen: faceWidth 700 and mWidth 1080 need right
                            // between 350 and 1430.
                            if (reRect.right > faceWidth * 0.5 && reRect.right < mWidth + faceWidth * 0.5) {
                                Log.e("LiMing", "脸太靠近且居中,不计算偏差");
                                isWriteData = false;
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                            }
                        } else {
                            // right < 0.8 * faceWidth means left < -0.2 * faceWidth, i.e. more
                            // than a fifth of the face lies past the left edge; the next test is
                            // the same for the right edge.
                            if (reRect.right < faceWidth * 0.8) {
                                Log.e("LiMing", "脸大偏左");
                                isWriteData = true;
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpin12700ms);
                            } else if (reRect.right > faceWidth * 0.2 + mWidth) {
                                Log.e("LiMing", "脸大偏右");
                                isWriteData = true;
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpin12700ms);
                            }
                        }
                    } else {
                        // The upper bound already holds after the test above, so only the 0.45
                        // bound selects: 45% to 60% wide gets 50ms spins, narrower faces get 100ms
                        // spins.
                        if (faceWidth <= mWidth * 0.6 && faceWidth >= mWidth * 0.45) {
                            if (leftDis > 0) {
                                if (rightDis > 0) {
                                    // The first frame back fully inside after an edge spin sends
                                    // one stop, clears isWrite and sets the isWriteData latch.
                                    if (isWrite) {
                                        isWrite = false;
                                        isWriteData = true;
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                                        Log.e("LiMing", "屏幕范围内停止");
                                    }
                                    // rightDis > 0 here, so there is no division by zero. Example:
                                    // leftDis 600 and rightDis 200 give 3.0, above 2.00, so a
                                    // right spin is sent.
                                    double ratio = leftDis / (double) rightDis;
                                    Log.e("HanMei", "结果是: " + ratio);
                                    if (ratio > 2.00) {
                                        Log.e("LiMing", "偏右");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpin50ms);
                                    } else if (ratio < 0.5) {
                                        Log.e("LiMing", "偏左");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpin50ms);
                                    }
                                    // The ranges above and this one do not overlap, so besides a
                                    // possible stop from the isWrite check each frame sends one
                                    // command.
                                    if (ratio >= 0.5 && ratio <= 2.00) {
                                        Log.e("LiMing", "停止");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                                    }
                                } else {
                                    isWriteData = false;
                                    Log.e("LiMing", "越界偏右");
                                    mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpin12700ms);
                                    isWrite = true;
                                }
                            } else if (rightDis > 0) {
                                isWriteData = false;
                                Log.e("LiMing", "越界偏左");
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpin12700ms);
                                isWrite = true;
                            }
                        } else {
                            if (leftDis > 0) {
                                if (rightDis > 0) {
                                    if (isWrite) {
                                        isWrite = false;
                                        isWriteData = true;
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                                        Log.e("LiMing", "屏幕范围内停止");
                                    }
                                    // Same ratio test as the 45%–60% band, but the spins are the
                                    // 100ms presets.
                                    double ratio = leftDis / (double) rightDis;
                                    Log.e("HanMei", "结果是: " + ratio);
                                    if (ratio > 2.00) {
                                        Log.e("LiMing", "偏右");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpin100ms);
                                    } else if (ratio < 0.5) {
                                        Log.e("LiMing", "偏左");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpin100ms);
                                    }
                                    if (ratio >= 0.5 && ratio <= 2.00) {
                                        Log.e("LiMing", "停止");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                                    }
                                } else {
                                    isWriteData = false;
                                    Log.e("LiMing", "越界偏右");
                                    mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpin12700ms);
                                    isWrite = true;
                                }
                            } else if (rightDis > 0) {
                                isWriteData = false;
                                Log.e("LiMing", "越界偏左");
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpin12700ms);
                                isWrite = true;
                            }
                        }
                    }
                } else {
                    // Non-50ms: large faces use the spins without a time limit, while the stop
                    // rule is the same as in the 50ms path.
                    if (faceWidth >= mWidth * 0.6) {
                        isWrite = false;
                        if (isWriteData) {
                            if (reRect.right > faceWidth * 0.5 && reRect.right < mWidth + faceWidth * 0.5) {
                                Log.e("LiMing", "脸太靠近且居中,不计算偏差");
                                isWriteData = false;
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                            }
                        } else {
                            if (reRect.right < faceWidth * 0.8) {
                                Log.e("LiMing", "脸大偏左");
                                isWriteData = true;
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpinNever);
                            } else if (reRect.right > faceWidth * 0.2 + mWidth) {
                                Log.e("LiMing", "脸大偏右");
                                isWriteData = true;
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpinNever);
                            }
                        }
                    } else {
                        // With the face fully inside, a stop is sent every frame the ratio is in
                        // 0.58..1.70, and corrections only on every seventh frame.
                        if (leftDis > 0) {
                            if (rightDis > 0) {
                                if (isWrite) {
                                    isWrite = false;
                                    isWriteData = true;
                                    mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                                    Log.e("LiMing", "屏幕范围内停止");
                                }
                                double ratio = leftDis / (double) rightDis;
                                Log.e("HanMei", "结果是: " + ratio);
                                // Example: leftDis 400 and rightDis 300 give 1.33, inside the
                                // window, so stop is sent.
                                if (ratio >= 0.58 && ratio <= 1.70) {
                                    Log.e("LiMing", "停止");
                                    mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                                }
                                // writeCount grows on every in-frame frame and resets at 7; with
                                // ratio 2.4 frames one to six send nothing and the seventh sends a
                                // 4500ms right spin.
                                if (++writeCount == 7) {
                                    writeCount = 0;
                                    if (ratio > 1.70) {
                                        Log.e("LiMing", "偏右");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpin4500ms7500Speed);
                                    } else if (ratio < 0.58) {
                                        Log.e("LiMing", "偏左");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpin4500ms7500Speed);
                                    }
                                }
                            } else {
                                isWriteData = false;
                                // The !isWrite guard sends the edge spin once; it is not resent
                                // until a stop on a later in-frame frame clears isWrite.
                                if (!isWrite) {
                                    Log.e("LiMing", "越界偏右");
                                    mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpinNever7500Speed);
                                    isWrite = true;
                                }
                            }
                        } else if (rightDis > 0) {
                            isWriteData = false;
                            if (!isWrite) {
                                Log.e("LiMing", "越界偏左");
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpinNever7500Speed);
                                isWrite = true;
                            }
                        }
                    }
                }
            }
        } else {
            // Front camera: same structure and values as the rear branch, with each direction
            // swapped; faceCenterDis 190 here sends RIGHT_SPIN.
            if (MyApplication.deviceMac >= 6) {
                if (MyApplication.deviceModel.equals("VOG-AL10") ||
                        MyApplication.deviceModel.equals("TAS-AN00") ||
                        MyApplication.deviceModel.equals("LIO-AN00") ||
                        MyApplication.deviceModel.equals("JAT-AL00")) {
                    if(faceWidth >= mWidth * 0.50){  // 人脸占比超过0.5时
                        if(faceCenterDis > 120){        // 当人脸偏离屏幕中心距离大于120个像素时
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(faceCenterDis) - 70) * 0.20), 12750);
                        }else if(faceCenterDis < -120){
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(faceCenterDis) - 70) * 0.20), 12750);
                        }else{
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                        }
                    }else{
                        // The face crossing the right edge here sends LEFT_SPIN with panDis, the
                        // mirror of the rear branch.
                        if (leftDis > 0 && rightDis < 0) {
                            Log.e("LiMing", "越界偏右");
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, panDis, 12750);
                        } else if (leftDis < 0 && rightDis > 0) {
                            Log.e("LiMing", "越界偏左");
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, panDis, 12750);
                        } else if (faceCenterDis > 120) {
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(faceCenterDis) - 70) * 0.20), 12750);
                        } else if (faceCenterDis < -120) {
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(faceCenterDis) - 70) * 0.20), 12750);
                        } else {
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                        }
                    }
                }else{
                    // Other models subtract 120, as in the rear branch.
                    if(faceWidth >= mWidth * 0.50){  // 人脸占比超过0.5时
                        if(faceCenterDis > 120){        // 当人脸偏离屏幕中心距离大于120个像素时
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(faceCenterDis) - 120) * 0.20), 12750);
                        }else if(faceCenterDis < -120){
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(faceCenterDis) - 120) * 0.20), 12750);
                        }else{
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                        }
                    }else{
                        if (leftDis > 0 && rightDis < 0) {
                            Log.e("LiMing", "越界偏右");
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, panDis, 12750);
                        } else if (leftDis < 0 && rightDis > 0) {
                            Log.e("LiMing", "越界偏左");
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, panDis, 12750);
                        } else if (faceCenterDis > 120) {
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, (int) ((Math.abs(faceCenterDis) - 120) * 0.20), 12750);
                        } else if (faceCenterDis < -120) {
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, (int) ((Math.abs(faceCenterDis) - 120) * 0.20), 12750);
                        } else {
                            mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic,BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 12750, 12750);
                        }
                    }
                }
            } else {
                // deviceMac < 6, front camera: the same state handling as the rear branch, with
                // every preset direction swapped.
                if (BleCodeUtils.is50ms) {
                    if (faceWidth >= mWidth * 0.6) {
                        isWrite = false;
                        if (isWriteData) {
                            if (reRect.right > faceWidth * 0.5 && reRect.right < mWidth + faceWidth * 0.5) {
                                Log.e("LiMing", "脸太靠近且居中,不计算偏差");
                                isWriteData = false;
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                            }
                        } else {
                            if (reRect.right < faceWidth * 0.8) {
                                Log.e("LiMing", "脸大偏左");
                                isWriteData = true;
                                // More than a fifth of the face past the left edge sends a right
                                // spin here, a left spin in the rear branch.
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpin12700ms);
                            } else if (reRect.right > faceWidth * 0.2 + mWidth) {
                                Log.e("LiMing", "脸大偏右");
                                isWriteData = true;
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpin12700ms);
                            }
                        }
                    } else {
                        if (faceWidth <= mWidth * 0.6 && faceWidth >= mWidth * 0.45) {
                            if (leftDis > 0) {
                                if (rightDis > 0) {
                                    if (isWrite) {
                                        isWrite = false;
                                        isWriteData = true;
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                                        Log.e("LiMing", "屏幕范围内停止");
                                    }
                                    double ratio = leftDis / (double) rightDis;
                                    Log.e("HanMei", "结果是: " + ratio);
                                    // A ratio above 2.00 sends a left 50ms spin here, the mirror
                                    // of the rear branch.
                                    if (ratio > 2.00) {
                                        Log.e("LiMing", "偏右");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpin50ms);
                                    } else if (ratio < 0.5) {
                                        Log.e("LiMing", "偏左");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpin50ms);
                                    }
                                    if (ratio >= 0.5 && ratio <= 2.00) {
                                        Log.e("LiMing", "停止");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                                    }
                                } else {
                                    // The face at or past the right edge sends a long left spin on
                                    // every such frame.
                                    isWriteData = false;
                                    Log.e("LiMing", "越界偏右");
                                    mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpin12700ms);
                                    isWrite = true;
                                }
                            } else if (rightDis > 0) {
                                isWriteData = false;
                                Log.e("LiMing", "越界偏左");
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpin12700ms);
                                isWrite = true;
                            }
                        } else {
                            if (leftDis > 0) {
                                if (rightDis > 0) {
                                    if (isWrite) {
                                        isWrite = false;
                                        isWriteData = true;
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                                        Log.e("LiMing", "屏幕范围内停止");
                                    }
                                    double ratio = leftDis / (double) rightDis;
                                    Log.e("HanMei", "结果是: " + ratio);
                                    // Narrower faces use the 100ms presets, directions swapped
                                    // from the rear branch.
                                    if (ratio > 2.00) {
                                        Log.e("LiMing", "偏右");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpin100ms);
                                    } else if (ratio < 0.5) {
                                        Log.e("LiMing", "偏左");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpin100ms);
                                    }
                                    if (ratio >= 0.5 && ratio <= 2.00) {
                                        Log.e("LiMing", "停止");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                                    }
                                } else {
                                    isWriteData = false;
                                    Log.e("LiMing", "越界偏右");
                                    mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpin12700ms);
                                    isWrite = true;
                                }
                            } else if (rightDis > 0) {
                                isWriteData = false;
                                Log.e("LiMing", "越界偏左");
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpin12700ms);
                                isWrite = true;
                            }
                        }
                    }
                } else {
                    // Non-50ms, front camera: the unlimited spins, the seventh-frame throttle and
                    // the edge guard match the rear branch, with directions swapped.
                    if (faceWidth >= mWidth * 0.6) {
                        isWrite = false;
                        if (isWriteData) {
                            if (reRect.right > faceWidth * 0.5 && reRect.right < mWidth + faceWidth * 0.5) {
                                Log.e("LiMing", "脸太靠近且居中,不计算偏差");
                                isWriteData = false;
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                            }
                        } else {
                            if (reRect.right < faceWidth * 0.8) {
                                Log.e("LiMing", "脸大偏左");
                                isWriteData = true;
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpinNever);
                            } else if (reRect.right > faceWidth * 0.2 + mWidth) {
                                Log.e("LiMing", "脸大偏右");
                                isWriteData = true;
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpinNever);
                            }
                        }
                    } else {
                        if (leftDis > 0) {
                            if (rightDis > 0) {
                                if (isWrite) {
                                    isWrite = false;
                                    isWriteData = true;
                                    mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                                    Log.e("LiMing", "屏幕范围内停止");
                                }
                                double ratio = leftDis / (double) rightDis;
                                Log.e("HanMei", "结果是: " + ratio);
                                if (ratio >= 0.58 && ratio <= 1.70) {
                                    Log.e("LiMing", "停止");
                                    mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.stopSpin);
                                }
                                // Shares writeCount with the rear branch, so switching camera side
                                // mid-count keeps the count.
                                if (++writeCount == 7) {
                                    writeCount = 0;
                                    if (ratio > 1.70) {
                                        Log.e("LiMing", "偏右");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpin4500ms7500Speed);
                                    } else if (ratio < 0.58) {
                                        Log.e("LiMing", "偏左");
                                        mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpin4500ms7500Speed);
                                    }
                                }
                            } else {
                                isWriteData = false;
                                // Sent once per edge crossing; cleared only by the stop on a later
                                // fully inside frame.
                                if (!isWrite) {
                                    Log.e("LiMing", "越界偏右");
                                    mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.leftSpinNever7500Speed);
                                    isWrite = true;
                                }
                            }
                        } else if (rightDis > 0) {
                            isWriteData = false;
                            if (!isWrite) {
                                Log.e("LiMing", "越界偏左");
                                mPresenter.controlBleState(mBleDevice, mBluetoothGattCharacteristic, BleCodeUtils.rightSpinNever7500Speed);
                                isWrite = true;
                            }
                        }
                    }
                }
            }
        }
    }
}
