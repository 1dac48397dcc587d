/*
 * The app's own replacement for FastBle (com.clj.fastble), which no registry serves: written from
 * this app's callers on top of android.bluetooth, with only the members the app uses.
 */
package com.clj.fastble.callback;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/**
 * Receives the events of one BleManager.connect, all on the main thread.
 */
public abstract class BleGattCallback {

    /**
     * Called at once by connect, before the GATT connection is opened.
     */
    public abstract void onStartConnect();

    /**
     * Called when connecting or discovering the services failed or timed out, after the
     * reconnect attempts are used up.
     */
    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /**
     * Called once the device is connected and its services are discovered, so gatt.getServices()
     * is filled.
     */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /**
     * Called when a connected device drops the link; isActiveDisConnected is true when the app
     * asked for it through BleManager.disconnect.
     */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
