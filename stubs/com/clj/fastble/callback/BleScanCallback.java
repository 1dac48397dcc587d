/*
 * The app's own replacement for FastBle (com.clj.fastble), which no registry serves: written from
 * this app's callers on top of android.bluetooth, with only the members the app uses.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * Receives the events of one BleManager.scan, all on the main thread.
 */
public abstract class BleScanCallback {

    /**
     * Called first; false when the scan could not start (Bluetooth off, or a scan already
     * running), and then nothing else follows.
     */
    public abstract void onScanStarted(boolean success);

    /**
     * Called once for each device the scan sees for the first time.
     */
    public abstract void onLeScan(BleDevice bleDevice);

    /**
     * Called right after onLeScan, with the same device.
     */
    public abstract void onScanning(BleDevice bleDevice);

    /**
     * Called when the scan rule's time-out ends the scan, or after cancelScan, with every device
     * found, in the order found.
     */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
