/*
 * Forwards BLE requests to its own model instance and relays the characteristics the model finds
 * to the attached view. Write requests pass straight through with nothing reported back. For the
 * lookup, only getDataSuccess leads to a view call.
 */
package com.solnodor.typeface.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.clj.fastble.data.BleDevice;
import com.solnodor.base.mvp.BasePresenter;
import com.solnodor.common.listener.IBaseModelCallback;

public class FaceServicePresenterImpl extends BasePresenter<FaceServiceContract.IFaceServiceView> implements FaceServiceContract.IFaceServicePresenter
{

    /**
     * Created with the presenter, so each presenter owns its own model and thus its own encoder.
     */
    private FaceServiceModelImpl mFaceServiceModel = new FaceServiceModelImpl();

    @Override
    public void getBleUUID(BleDevice mBleDevice, BluetoothGatt gatt) {
        mFaceServiceModel.getBleUUID(mBleDevice, gatt, new IBaseModelCallback<BluetoothGattCharacteristic>() {
            @Override
            public void getDataSuccess(BluetoothGattCharacteristic characteristic) {
                // mView comes from BasePresenter; the null check drops results that arrive while
                // no view is set.
                if (mView != null){
                    mView.getBleUUIDSuccess(characteristic);
                }
            }

            // Left empty: a failure produces no view call.
            @Override
            public void getDataFailed(String message) {

            }

            // Left empty as well, so the view gets no signal that the lookup has ended.
            @Override
            public void onFinish() {

            }
        });
    }

    @Override
    public void controlBleState(BleDevice mBleDevice, BluetoothGattCharacteristic mBluetoothGattCharacteristic, int controlCode) {
        mFaceServiceModel.controlBleState(mBleDevice,mBluetoothGattCharacteristic,controlCode);
    }


    @Override
    public void controlBleState(BleDevice mBleDevice, BluetoothGattCharacteristic mBluetoothGattCharacteristic,  String type,  String command, int timeLong,  int speed){
        mFaceServiceModel.controlBleState(mBleDevice,mBluetoothGattCharacteristic,type,command,timeLong,speed);
    }

}
