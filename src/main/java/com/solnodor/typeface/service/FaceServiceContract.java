/*
 * Groups the three interfaces of the BLE control feature: a presenter that views call, a model it
 * forwards to, and a view that receives the characteristics the model finds. Writes flow view to
 * presenter to model. The lookup flows back from model through a callback and the presenter to the
 * view.
 */
package com.solnodor.typeface.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.clj.fastble.data.BleDevice;
import com.solnodor.base.mvp.IBaseView;
import com.solnodor.common.listener.IBaseModelCallback;

public class FaceServiceContract
{
    /**
     * The lookup reports through a callback instead of returning, so one call may report several
     * characteristics or none.
     */
    interface IFaceServiceModel
    {
        void getBleUUID(BleDevice mBleDevice, BluetoothGatt gatt, IBaseModelCallback<BluetoothGattCharacteristic> modelCallback);

        void controlBleState(BleDevice mBleDevice, BluetoothGattCharacteristic mBluetoothGattCharacteristic, int controlCode);

        /**
         * This overload encodes the type, command, time and speed into one write. The other
         * overload sends a single control code.
         */
        void controlBleState(BleDevice mBleDevice, BluetoothGattCharacteristic mBluetoothGattCharacteristic,  String type,  String command, int timeLong,  int speed);

    }

    /**
     * Receives each characteristic the lookup reports, one call per match.
     */
    interface IFaceServiceView extends IBaseView
    {
        void getBleUUIDSuccess(BluetoothGattCharacteristic characteristic);
    }

    /**
     * Mirrors the model without the callback parameter; the implementing presenter supplies that
     * callback itself.
     */
    interface IFaceServicePresenter
    {

        void getBleUUID(BleDevice mBleDevice, BluetoothGatt gatt);
        void controlBleState(BleDevice mBleDevice, BluetoothGattCharacteristic mBluetoothGattCharacteristic, int controlCode);

        void controlBleState(BleDevice mBleDevice, BluetoothGattCharacteristic mBluetoothGattCharacteristic,  String type,  String command, int timeLong,  int speed);

    }
}
