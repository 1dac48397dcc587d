/*
 * Finds characteristics on a connected GATT server and writes encoded control commands to one of
 * them. The lookup runs on the caller's thread and reports through the callback. Each write is
 * handed to a shared thread pool, so the call returns before the data is sent. Both write paths
 * share one BleCodeUtils instance for encoding and sending.
 */
package com.solnodor.typeface.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.clj.fastble.data.BleDevice;
import com.solnodor.common.listener.IBaseModelCallback;
import com.solnodor.common.util.ThreadPoolManager;
import com.solnodor.typeface.util.BleCodeUtils;

import java.util.List;
import java.util.UUID;

public class FaceServiceModelImpl implements FaceServiceContract.IFaceServiceModel
{

    /**
     * Encodes commands into hex strings and performs the write; used by both controlBleState
     * overloads.
     */
    private BleCodeUtils mBleCodeUtils = new BleCodeUtils();

    @Override
    public void getBleUUID(BleDevice mBleDevice,BluetoothGatt gatt, IBaseModelCallback<BluetoothGattCharacteristic>  modelCallback) {
        // A null gatt produces no callback at all, so the caller hears nothing back.
        if (gatt != null){
            for (BluetoothGattService service :gatt.getServices()){
                UUID serviceUUID = service.getUuid();
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                    UUID uuid = characteristic.getUuid();
                    // The match tests the service's UUID, not the characteristic's, so every
                    // characteristic under that service is reported: a service with three
                    // characteristics fires getDataSuccess three times.
                    if (serviceUUID.toString().equals("0000ce00-0000-1000-8000-00805f9b34fb")){
                        if (modelCallback != null){
                            modelCallback.getDataSuccess(characteristic);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void controlBleState(BleDevice mBleDevice,BluetoothGattCharacteristic mBluetoothGattCharacteristic, int controlCode) {
        // Nothing is written when the device is null; the characteristic is not checked here.
        // Because the encode and write run on a pool thread, no failure reaches the caller.
        if (mBleDevice != null){
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    String hexCode = mBleCodeUtils.getHexString(controlCode);
                    mBleCodeUtils.writeBleBluetoothData(mBleDevice,mBluetoothGattCharacteristic,hexCode);
                }
            });

        }
    }

    @Override
    public void controlBleState(BleDevice bleDevice, BluetoothGattCharacteristic mBluetoothGattCharacteristic,  String type,  String command, int timeLong,  int speed) {
        // Same pattern as the single-code overload, with the four values encoded into one hex
        // string before the write.
        if (bleDevice != null){
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    String state = mBleCodeUtils.getHexString(type, command, timeLong, speed);
                    mBleCodeUtils.writeBleBluetoothData(bleDevice,mBluetoothGattCharacteristic,state);
                }
            });
        }
    }

}
