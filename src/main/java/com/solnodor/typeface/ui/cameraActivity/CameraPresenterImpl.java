/*
 * Connects the camera view to one CameraModelImpl created in the constructor. Each view request is
 * forwarded to the model, and each model callback is turned into the matching ICameraView call.
 * Every relay checks mView for null first, so results that arrive when there is no view are
 * dropped. Callbacks run on whatever thread the model uses, so the saved-image path, for example,
 * reaches the view on a pool thread.
 */
package com.solnodor.typeface.ui.cameraActivity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.clj.fastble.data.BleDevice;
import com.solnodor.base.mvp.BasePresenter;
import com.solnodor.common.constant.Constants;
import com.solnodor.common.listener.IBaseModelCallback;

import java.nio.ByteBuffer;

public class CameraPresenterImpl extends BasePresenter<CameraContract.ICameraView> implements CameraContract.ICameraPresenter {

    //相机操作
    private CameraModelImpl mCameraModel;


    public CameraPresenterImpl(){
        mCameraModel = new CameraModelImpl();
    }
    /**
     * 扫描蓝牙
     * @param context
     */
    @Override
    public void scanBluetooth(Context context) {
        // Called before the model runs, so it comes even before the permission and BLE-support
        // reports that the model makes synchronously.
        if (mView!=null){
            mView.start();
        }
        // The model keeps this callback, and it receives connection and disconnection events until
        // another scanBluetooth call replaces it.
        mCameraModel.scanBluetooth(context, new CameraContract.ICameraModel.ICameraBlueCallback(){


            @Override
            public void getDataFailed(String errorMessage) {
                if (mView!=null){
                    mView.onFailure(errorMessage);
                }
            }

            @Override
            public void blueDisconnect() {
                if (mView!=null){
                    mView.bluetoothDisConnect();
                }
            }

            @Override
            public void blueConnect(BleDevice bleDevice, BluetoothGattCharacteristic mBluetoothGattCharacteristic) {
                if (mView!=null){
                    mView.bluetoothConnect(bleDevice,mBluetoothGattCharacteristic);
                }
            }

            @Override
            public void noLocationPermission() {
                if (mView!=null){
                    mView.noLocationPermission();
                }
            }


        });
    }


    @Override
    public void saveImage(ByteBuffer buffer, int width, int height) {
        // mContext comes from BasePresenter and is what the model uses for the media-scanner
        // broadcast. A zero width or height produces no callback at all.
        mCameraModel.saveImage(mContext, buffer, width, height, new CameraContract.ICameraModel.CameraModelCallBack<String>() {
            @Override
            public void getDataSuccess(String data) {
                super.getDataSuccess(data);
                if (mView!=null){
                    mView.saveImageSuccess(data);
                }
            }
        });
    }

    @Override
    public void startRecordingTimer(int maxVideoTimer) {
        mCameraModel.startRecordingTimer(maxVideoTimer, new IBaseModelCallback<String>() {
            @Override
            public void onFinish() {

            }

            @Override
            public void getDataSuccess(String data) {
                if (mView!=null){
                    mView.timerChanged(data);
                }
            }

            @Override
            public void getDataFailed(String errorMessage) {
                // Only the model's FINISH_REOCRD signal, sent when the maximum length is reached,
                // is passed on. Any other failure is ignored.
                if (mView!=null&&Constants.FINISH_REOCRD.equals(errorMessage)){
                    mView.recordingVideoSuccess(11111);
                }
            }
        });
    }

    @Override
    public void cancelRecordingTimer() {
        // The model reports the seconds counted so far, and the view receives them as the
        // recording length.
        mCameraModel.cancelRecordingTimer(new CameraContract.ICameraModel.CameraModelCallBack<Integer>() {
            @Override
            public void getDataSuccess(Integer data) {
                super.getDataSuccess(data);
                if (mView!=null){
                    mView.recordingVideoSuccess(data);
                }
            }
        });
    }

    @Override
    public void startAutoPhotoTimer() {
        // The view receives the countdown values 3, 2, 1 and 0, one per second after an initial
        // two-second delay.
        mCameraModel.startAutoPhotoTimer(new CameraContract.ICameraModel.CameraModelCallBack<Integer>() {
            @Override
            public void getDataSuccess(Integer data) {
                super.getDataSuccess(data);
                if (mView!=null){
                    mView.autoPhotoTime(data);
                }
            }
        });
    }

    @Override
    public void cancelAutoPhotoTimer() {
        mCameraModel.cancelAutoPhotoTimer();
    }

    @Override
    public void playTimeDownSound() {
        mCameraModel.playTimeDownSound();
    }

    @Override
    public void playKuaiMenSound() {
        mCameraModel.playKuaiMenSound();
    }

    //写入需要的控制命令
    @Override
    public void controlBleState(final int code) {
        // The model drops commands until scanBluetooth has matched a device and stored its
        // characteristic.
        mCameraModel.controlBleState(code);
    }

    @Override
    public void controlBleState(final String type, final String command, final int timeLong, final int speed) {
        mCameraModel.controlBleState(type, command, timeLong, speed);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
