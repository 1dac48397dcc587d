/*
 * The app's own replacement for FastBle (com.clj.fastble), which no registry serves: written from
 * this app's callers on top of android.bluetooth, with only the members the app uses.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Receives the events of one BleManager.indicate, all on the main thread.
 */
public abstract class BleIndicateCallback {

    /**
     * The device accepted the client configuration descriptor: indications are on.
     */
    public abstract void onIndicateSuccess();

    public abstract void onIndicateFailure(BleException exception);

    /**
     * Called with each value the device indicates on the characteristic.
     */
    public abstract void onCharacteristicChanged(byte[] data);
}
