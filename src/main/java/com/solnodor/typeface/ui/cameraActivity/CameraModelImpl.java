/*
 * Runs the camera screen's work: it finds a Bluetooth LE accessory by its advertised name,
 * connects, keeps the characteristics of one fixed service, and writes encoded light commands to
 * the stored one. Scanning loops: a scan that ends with no match starts a new one, and a failed
 * connection rescans, until getUUID stores mBleDevice and the characteristic. It also runs two
 * timers on the shared mHandler, one for recording length and one for a photo countdown. It saves
 * preview frames as JPEG files, plays sounds and performs Bluetooth writes on ThreadPoolManager
 * threads.
 */
package com.solnodor.typeface.ui.cameraActivity;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.solnodor.common.constant.Constants;
import com.solnodor.common.listener.IBaseModelCallback;
import com.solnodor.common.util.SharePFTool;
import com.solnodor.common.util.ThreadPoolManager;
import com.solnodor.typeface.application.MyApplication;
import com.solnodor.typeface.util.BleCodeUtils;
import com.solnodor.typeface.util.FileUtils;
import com.solnodor.typeface.util.MediaPlayerUtil;
import com.solnodor.typeface.util.PermissionTool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CameraModelImpl implements CameraContract.ICameraModel {
    /**
     * Set when a device with a wanted name is seen or connected, and cleared on connect failure or
     * disconnect. onScanFinished starts a new scan only while this is false.
     */
    private boolean isFind = false;
    private SharePFTool sharePFTool = SharePFTool.getInstance();
    private Integer onLineTime;
    /**
     * 开启录像延时器需要的参数
     */
    private int timeIndex = 0;
    /**
     * Receives the recording clock: the formatted elapsed time on each tick, then a failure
     * carrying Constants.FINISH_REOCRD when timeIndex reaches maxVideoTimer.
     */
    private IBaseModelCallback<String> mTimerCallback;
    /**
     * 定时拍照开启器需要的参数
     */
    private int autoTime = 4;
    /**
     * Receives the countdown from mAutoRunnable. autoTime starts at 4 and is decremented before
     * each report, so the first value sent is 3.
     */
    private IBaseModelCallback<Integer> mAutoCallback;
    /**
     * 蓝牙扫描需要的参数
     */
    //gatt库相关参数
    private BleDevice mBleDevice;
    /**
     * Stays null, like mBleDevice, until getUUID finds the wanted service. Both are then reused
     * for every later command write.
     */
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic;
    //接口回调对象
    private CameraContract.ICameraModel.ICameraBlueCallback callback;
    /**
     * 保存图片需要的参数
     */
    private IBaseModelCallback<String> mStringCallback;


    /**
     * 打开录像计时器需要的参数
     */
    private int maxVideoTimer = 0;

    private boolean isRegister = false;

    /**
     * Single BleCodeUtils instance that builds every command string and performs every write and
     * the indicate call.
     */
    private BleCodeUtils mBleCodeUtils;

    public CameraModelImpl(){
        mBleCodeUtils = new BleCodeUtils();
    }


    /**
     * 扫描蓝牙
     */
    @Override
    public void scanBluetooth(Context context, ICameraBlueCallback callback) {
        // Stored before the permission check, so every later Bluetooth event, disconnects
        // included, goes to the most recent caller.
        this.callback = callback;
        // From Android 6.0, BLE scanning needs location permission. Without ACCESS_FINE_LOCATION
        // the caller is told, and nothing Bluetooth-related is configured or started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionTool.checkPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                callback.noLocationPermission();
                return;
            }
        }
        //初始化蓝牙
        BleManager.getInstance().enableLog(true)
                .setReConnectCount(1, 5000)
                .setConnectOverTime(20000)
                .setOperateTimeout(5000);
        // The settings above allow one reconnect after 5000 ms, a 20000 ms connect timeout and
        // 5000 ms per operation. If the adapter is off, it is only switched on and no scan starts,
        // so scanBluetooth must be called again afterwards.
        if (!BleManager.getInstance().isSupportBle()) {
            callback.getDataFailed("蓝牙不支持BLE");
        } else {
            if (BleManager.getInstance().isBlueEnable()){
               scanBleBluetooth();
            }else {
                //没打开时去打开蓝牙
                BleManager.getInstance().enableBluetooth();
            }
        }

    }

    /**
     * 相机预览数据保存成图片
     *
     * @param context
     * @param buffer
     * @param width
     * @param height
     * @param callBack
     */
    @Override
    public void saveImage(Context context, ByteBuffer buffer, int width, int height, IBaseModelCallback<String> callBack) {

        mStringCallback = callBack;
        // For a zero or negative size nothing is saved and no callback ever fires.
        if (width > 0 && height > 0) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // copyPixelsFromBuffer reads from the buffer's current position and needs width *
            // height * 4 bytes for ARGB_8888, so the buffer is rewound first. For example, a 1280
            // x 720 frame needs 3,686,400 bytes.
            buffer.position(0);
            bitmap.copyPixelsFromBuffer(buffer);
            saveToSDCard(context, FileUtils.getOutputMediaFile(), bitmap);
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 90 on a pool thread, asks the media scanner to
     * index the file, then passes the absolute path to mStringCallback. The callback therefore
     * runs off the calling thread. Because the field is read only when the task runs, the callback
     * stored by the latest saveImage call receives the path.
     */
    private void saveToSDCard(Context context, final File file, final Bitmap b) {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                BufferedOutputStream bos = null;
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(file));
                    b.compress(Bitmap.CompressFormat.JPEG, 90, bos);//将bitmap保存到file
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // If the file cannot be opened, the task ends here once the finally block has
                    // run with a null stream, so there is no media scan and no callback.
                    return;
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                //防止图片不及时显示
                String mPath = file.getAbsolutePath();
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
                context.sendBroadcast(intent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//刷新图库
                    MediaScannerConnection.scanFile(context, new String[]{mPath}, null, null);
                }

                if (mStringCallback != null) {
                    mStringCallback.getDataSuccess(file.getAbsolutePath());
                }
            }
        });

    }

    /**
     * 开始录视频计时器
     */
    @Override
    public void startRecordingTimer(int maxVideoTimer, IBaseModelCallback<String> callBack) {
        // Resets the count, reports 00:00 at once, sends the start command, then schedules the
        // first tick one second later. maxVideoTimer is counted in one-second ticks.
        timeIndex = 0;
        this.maxVideoTimer = maxVideoTimer;
        mTimerCallback = callBack;
        if (mTimerCallback != null) {
            mTimerCallback.getDataSuccess(formatTime(0));
        }
        //写入开始录像命令
        controlBleState(BleCodeUtils.onLightNever);
        // Example with maxVideoTimer 3: the ticks report 00:01 and 00:02, and the third tick sends
        // FINISH_REOCRD and the stop command instead of 00:03. A value of 0 or less never equals
        // timeIndex, so the timer then runs until cancelled.
        mHandler.postDelayed(mTimerRunnable, 1000);
    }

    /**
     * 取消录视频计时器
     */
    @Override
    public void cancelRecordingTimer(IBaseModelCallback<Integer> callBack) {
        // Reports the seconds counted so far, before they are reset. callBack is dereferenced
        // without a check, so it must not be null.
        callBack.getDataSuccess(timeIndex);
        //写入停止录像命令
        controlBleState(BleCodeUtils.offLight);
        // Clears every pending runnable on the shared mHandler, so a running photo countdown stops
        // as well.
        mHandler.removeCallbacksAndMessages(null);
        timeIndex = 0;
    }


    /**
     * 启动定时拍照计时器
     */
    @Override
    public void startAutoPhotoTimer(IBaseModelCallback<Integer> callBack) {
        // Removing a pending tick first keeps two countdown chains from running at once when the
        // timer is restarted.
        mHandler.removeCallbacks(mAutoRunnable);

        mAutoCallback = callBack;
        autoTime = 4;
        // The first tick comes after 2000 ms, then one per second. The callback gets 3, 2, 1 and
        // 0, with a flash command and a beep only for 3, 2 and 1. The tick after 0 takes autoTime
        // to -1 and ends the chain.
        mHandler.postDelayed(mAutoRunnable, 2000);
    }

    /**
     * 取消定时拍照计时器
     */
    @Override
    public void cancelAutoPhotoTimer() {
        mHandler.removeCallbacks(mAutoRunnable);
        autoTime = 4;
   }

    /**
     * 播放倒计时音乐
     */
    @Override
    public void playTimeDownSound() {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                MediaPlayerUtil.getInstance().playerDi();
            }
        });
    }

    /**
     * 播放快门音乐
     */
    @Override
    public void playKuaiMenSound() {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The sound call and then the onLight100ms write run in order on the same pool
                // thread, using whatever device and characteristic are stored at that moment.
                MediaPlayerUtil.getInstance().playerKuaiMen();
                //写入拍照命令
                String hexString = mBleCodeUtils.getHexString(BleCodeUtils.onLight100ms);
                mBleCodeUtils.writeBleBluetoothData(mBleDevice, mBluetoothGattCharacteristic, hexString);
            }
        });

    }

    //写入需要的控制命令
    @Override
    public void controlBleState(final int code) {
        // Without a matched device the command is discarded, not queued.
        if(mBleDevice!=null){
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    String hexString = mBleCodeUtils.getHexString(code);
                    mBleCodeUtils.writeBleBluetoothData(mBleDevice, mBluetoothGattCharacteristic, hexString);
                }
            });
        }
    }

    @Override
    public void controlBleState(final String type, final String command, final int timeLong, final int speed) {
        if(mBleDevice!=null){
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    String hexString = mBleCodeUtils.getHexString(type,command, timeLong, speed);
                    mBleCodeUtils.writeBleBluetoothData(mBleDevice, mBluetoothGattCharacteristic, hexString);
                }
            });
        }
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the model, and both timer runnables run there. Constructing the model on a thread that has
     * no looper throws.
     */
    private Handler mHandler = new Handler() {
    };

    private BleGattCallback mCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {

        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // A failed connection clears isFind and scans again, so within this class connecting
            // is retried with no limit.
            isFind = false;
            scanBleBluetooth();
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            isFind = true;
            // deviceMac holds the first octet of the MAC as a number; for example, a MAC starting
            // with A4 gives 164.
            getUUID(bleDevice, gatt);
            MyApplication.deviceMac = covert( bleDevice.getMac().substring(0,2));
            Log.e("TianXin", "deviceMac : " + MyApplication.deviceMac);


        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            isFind = false;
            if (callback != null) {
                callback.blueDisconnect();
            }
        }
    };

    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {

            // timeIndex counts whole seconds and is turned into milliseconds for formatTime, so
            // tick 72 shows 01:12.
            timeIndex++;
            if (timeIndex != maxVideoTimer) {
                if (mTimerCallback != null) {
                    mTimerCallback.getDataSuccess(formatTime(timeIndex * 1000));
                }
                mHandler.postDelayed(mTimerRunnable, 1000);
            } else {
                mTimerCallback.getDataFailed(Constants.FINISH_REOCRD);
                //写入停止录像命令
                controlBleState(BleCodeUtils.offLight);
            }
        }
    };
    private Runnable mAutoRunnable = new Runnable() {
        @Override
        public void run() {
            autoTime--;
            if (autoTime >= 0) {
                if (mAutoCallback != null) {
                    mAutoCallback.getDataSuccess(autoTime);
                }
                if (autoTime > 0) {
                    controlBleState(BleCodeUtils.onLight100ms);
                    playTimeDownSound();
                }
                mHandler.postDelayed(mAutoRunnable, 1000);
            }
        }
    };

    /**
     * 扫描蓝牙
     */
    private void scanBleBluetooth() {
        // Each scan lasts at most 10000 ms. onScanFinished restarts it while nothing has matched.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(10000)
                .build();   // 扫描超时时间

        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {

            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                String local_name = bleDevice.getName();
                String device = bleDevice.getMac();
                // Devices that advertise no name are skipped. Only three exact names are accepted,
                // and the first match stops the scan.
                if (!TextUtils.isEmpty(local_name)) {
                    if (local_name.equals("QM-Aipai(BLE)") || local_name.equals("Delia(BLE)") || local_name.equals("TBL-002(BLE)")) {
                        BleManager.getInstance().cancelScan();
                        isFind = true;
                        // A device that is already connected is reused through its existing GATT.
                        // Otherwise a connection by MAC address is opened, and mCallback handles
                        // the result.
                        if (BleManager.getInstance().isConnected(bleDevice)){
                            BluetoothGatt bluetoothGatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
                            getUUID(bleDevice,bluetoothGatt);
                        }else {
                            BleManager.getInstance().connect(device, mCallback);
                        }
                    }
                }

            }

            @Override
            public void onScanning(BleDevice bleDevice) {

            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                if (!isFind) {
                    //未找到设备时重新扫描
                    scanBleBluetooth();
                }

            }
        });

    }

    /**
     * 根据扫描到的信息，获取服务和特征值
     *
     * @param bleDevice
     * @param gatt
     */
    private void getUUID(BleDevice bleDevice, BluetoothGatt gatt) {
        // Walks every service of the GATT. For each characteristic of the service with the fixed
        // UUID, it stores the device and characteristic, enables indication through BleCodeUtils
        // and calls blueConnect. If that service has several characteristics, the last one stays
        // stored and blueConnect fires once per characteristic. With a null gatt, or below API 18,
        // nothing is stored.
        List<BluetoothGattService> services = null;
        BluetoothGattService bluetoothGattService = null;
        if (gatt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            services = gatt.getServices();
            for (int i = 0; i < services.size(); i++) {
                bluetoothGattService = services.get(i);
                UUID service_uuid = bluetoothGattService.getUuid();
                List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
                for (int j = 0; j < characteristics.size(); j++) {
                    BluetoothGattCharacteristic bluetoothGattCharacteristic = characteristics.get(j);
                    UUID characteristic_uuid = bluetoothGattCharacteristic.getUuid();
                    if (service_uuid.toString().equals("0000ce00-0000-1000-8000-00805f9b34fb")) {
                        mBleDevice = bleDevice;
                        mBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                        mBleCodeUtils.indicateBleBluetoothData(bleDevice,bluetoothGattCharacteristic);
                        if (callback != null) {
                            callback.blueConnect(mBleDevice, mBluetoothGattCharacteristic);
                        }
                    }
                }
            }

        }
    }

    /**
     * Turns milliseconds into minutes:seconds. For 72000 ms, minute is 1 and is shown as 01; the
     * remainder 12000 has five digits, and its first two give 12, so the result is 01:12. For 5000
     * ms, the remainder is padded to 05000, giving 00:05. Minute values of 100 or more print with
     * three digits.
     */
    public static String formatTime(long ms) {

        String strMinute = "";
        String strMilliSecond = "";
        // 当前分钟内的毫秒数
        long millisecond = ms % 60000;
        long minute = ms / (60 * 1000);
        if ((minute + "").length() < 2) {
            strMinute = "0" + minute;
        } else {
            strMinute = "" + minute;
        }
        strMilliSecond = millisecond + "";
        if (strMilliSecond.length() == 4) {
            strMilliSecond = "0" + millisecond;
        } else if (strMilliSecond.length() == 3) {
            strMilliSecond = "00" + millisecond;
        } else if (strMilliSecond.length() == 2) {
            strMilliSecond = "000" + millisecond;
        } else if (strMilliSecond.length() == 1) {
            strMilliSecond = "0000" + millisecond;
        }

        return strMinute + ":" + strMilliSecond.trim().substring(0, 2);
    }
    /**
     * 将十六进制字符串转换为十进制数
     */
    private int covert(String num){
        // Accepts only the digits 0-9 and uppercase A-F. Any other character has no map entry, and
        // unboxing the null lookup throws. Each digit is weighted by a power of 16 counted from
        // the right, so 3F gives 3 * 16 + 15 = 63.
        String[] full = new String[]{"A", "B", "C", "D", "E", "F"};
        Map<String, Integer> map = new HashMap<>();
        for(int i=0;i<10;i++){
            map.put(i+"", i);
        }
        for(int i=10, j=0;i<16;i++, j++){
            map.put(full[j], i);
        }
        int length = num.length();
        String[] nums = new String[length];
        for(int i=0;i<length;i++){
            nums[i] = num.substring(i, i+1);
        }
        int res = 0;
        for (int i=0;i<length;i++){
            int v = map.get(nums[i]);
            res += (v * Math.pow(16, length-1-i));

        }
        return res;
    }

}
