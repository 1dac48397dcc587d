/*
 * The app's own replacement for FastBle (com.clj.fastble), which no registry serves: written from
 * this app's callers on top of android.bluetooth, with only the members the app uses.
 */
package com.clj.fastble.exception;

/**
 * Why a BLE operation failed: a code and a readable description.
 */
public class BleException {

    /** An operation got no answer within its time-out. */
    public static final int ERROR_CODE_TIMEOUT = 100;
    /** The Bluetooth stack answered with a GATT status other than success. */
    public static final int ERROR_CODE_GATT = 101;
    /** Anything else: not connected, no such characteristic, a call refused at once. */
    public static final int ERROR_CODE_OTHER = 102;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "' }";
    }
}
