/*
 * Defines the three roles of the camera screen's model-view-presenter split. The view calls
 * ICameraPresenter, the presenter forwards each request to an ICameraModel, and results come back
 * to the view through ICameraView. Presenter methods mirror the model's methods but drop the
 * Context and callback parameters, because the presenter supplies those itself. The model reports
 * one-off work and timer ticks through IBaseModelCallback. It reports the Bluetooth scan through
 * ICameraBlueCallback, whose events can arrive again and again while a connection lasts.
 */
package com.solnodor.typeface.ui.cameraActivity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.clj.fastble.data.BleDevice;
import com.solnodor.base.mvp.IBaseView;
import com.solnodor.common.listener.IBaseModelCallback;

import java.nio.ByteBuffer;

/**
 * Serves only as a namespace. The nested interfaces have no access modifier, so they are
 * package-private and only classes in this package can implement or refer to them.
 */
public class CameraContract {

    /**
     * 相机相关对外接口
     */
    interface ICameraPresenter {

        /**
         * 扫描蓝牙
         * @param context
         */
        void scanBluetooth(Context context);

        /**
         * 相机预览数据保存成图片
         * @param buffer
         * @param width
         * @param height
         */
        void saveImage(ByteBuffer buffer, int width, int height);

        /**
         * 启动录像计时器
         */
        void startRecordingTimer(int maxVideoTimer);

        /**
         * 录制视频成功，取消录像计时器
         */
        void cancelRecordingTimer();

        /**
         * 启动定时拍照计时器
         */
        void startAutoPhotoTimer();

        /**
         * 取消定时拍照计时器
         */
        void cancelAutoPhotoTimer();

        /**
         * 播放倒计时音乐
         */
        void playTimeDownSound();

        /**
         * 播放快门音乐
         */
        void playKuaiMenSound();

        /**
         * 写入需要控制的指令
         * @param code
         */
        void controlBleState(int code);

        /**
         * Variant that sends a command built from a type, a command string, a duration and a speed
         * instead of a single integer code. The presenter passes all four values to the model
         * unchanged.
         */
        void controlBleState(String type, String command, int timeLong, int speed);
    }


    /**
     * 相机View回调对外接口，用于返回给相机界面
     */
    interface ICameraView extends IBaseView {
        /**
         * 蓝牙连接并扫描出服务和特征值
         * @param bleDevice
         * @param mBluetoothGattCharacteristic
         */
        void bluetoothConnect(BleDevice bleDevice, BluetoothGattCharacteristic mBluetoothGattCharacteristic);

        /**
         * 蓝牙断开连接
         */
        void bluetoothDisConnect();

        /**
         * 没有位置权限
         */
        void noLocationPermission();

        /**
         * 拍照保存成功
         * @param absolutePath 返回图片的绝对路径
         */
        void saveImageSuccess(String absolutePath);

        /**
         * 返回当前录制视频的时间（格式为 01:12）
         * @param curTimer
         */
        void timerChanged(String curTimer);

        /**
         * 录像结束，当前的录制的时间
         * @param time
         */
        void recordingVideoSuccess(int time);

        /**
         * 定时拍照倒计时
         * @param time
         */
        void autoPhotoTime(int time);
    }


    /**
     * 相机操作对应对外接口
     */
    interface ICameraModel {

        /**
         * 扫描蓝牙
         * @param context
         * @param callback
         */
        void scanBluetooth(Context context, ICameraBlueCallback callback);

        /**
         * 相机预览数据保存成图片
         * @param context
         * @param buffer
         * @param width
         * @param height
         * @param callBack
         */
        void saveImage(Context context, ByteBuffer buffer, int width, int height, IBaseModelCallback<String> callBack);

        /**
         * 启动录像计时器
         */
        void startRecordingTimer(int maxVideoTimer, IBaseModelCallback<String> callBack);

        /**
         * 取消录像计时器
         */
        void cancelRecordingTimer(IBaseModelCallback<Integer> callBack);

        /**
         * 启动定时拍照计时器
         */
        void startAutoPhotoTimer(IBaseModelCallback<Integer> callBack);

        /**
         * 取消定时拍照计时器
         */
        void cancelAutoPhotoTimer();

        /**
         * 播放倒计时音乐
         */
        void playTimeDownSound();

        /**
         * 播放快门音乐
         */
        void playKuaiMenSound();

        /**
         * 写入需要控制的指令
         * @param code
         */
        void controlBleState(int code);

        /**
         * The implementation encodes the four values into one hex string and writes it to the
         * stored characteristic. It does nothing while no device has been matched.
         */
        void controlBleState(String type, String command, int timeLong, int speed);

        //==============================回调相关====================================================
        interface ICameraBlueCallback {
            /**
             * Receives a readable failure reason. The model reports here when the phone lacks BLE
             * support, and the presenter shows the reason through onFailure.
             */
            void getDataFailed(String errorMessage);

            /**
             * 蓝牙断开连接
             */
            void blueDisconnect();


            /**
             * 蓝牙连接并且获取到服务和特征
             */
            void blueConnect(BleDevice bleDevice, BluetoothGattCharacteristic mBluetoothGattCharacteristic);

            /**
             * 没有位置权限
             */
            void noLocationPermission();

        }

        /**
         * No-op implementation of IBaseModelCallback, so callers can subclass it and override only
         * what they need. The presenter overrides getDataSuccess alone, so failures and onFinish
         * are ignored.
         */
        class CameraModelCallBack<T> implements IBaseModelCallback<T> {

            @Override
            public void getDataSuccess(T data) {
            }

            @Override
            public void getDataFailed(String errorMessage) {
            }

            @Override
            public void onFinish() {
            }
        }
    }
}
