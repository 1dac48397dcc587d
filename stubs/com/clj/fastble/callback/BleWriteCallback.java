/*
 * The app's own replacement for FastBle (com.clj.fastble), which no registry serves: written from
 * this app's callers on top of android.bluetooth, with only the members the app uses.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Receives the result of one BleManager.write, on the main thread.
 */
public abstract class BleWriteCallback {

    /**
     * The device acknowledged packet current of total; justWrite holds that packet's bytes.
     * The data goes out in one packet, so current and total are both 1.
     */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
