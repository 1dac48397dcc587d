/*
 * The app's own replacement for FastBle (com.clj.fastble), which no registry serves: written from
 * this app's callers on top of android.bluetooth, with only the members the app uses.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device seen by a scan or named by its MAC. Parcelable, so it can travel as an Intent extra;
 * BleManager finds its connection by the MAC, so a copy made from a parcel works like the original.
 */
public class BleDevice implements Parcelable {

    private final BluetoothDevice mDevice;
    private final String mName;

    /**
     * name is the advertised name, or null to use the name the system knows for the device.
     */
    public BleDevice(BluetoothDevice device, String name) {
        mDevice = device;
        mName = name != null ? name : device.getName();
    }

    protected BleDevice(Parcel in) {
        mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mName = in.readString();
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * The advertised name, null when the device sends none.
     */
    public String getName() {
        return mName;
    }

    /**
     * The MAC address in upper case, e.g. "A4:C1:38:00:11:22".
     */
    public String getMac() {
        return mDevice.getAddress();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDevice, flags);
        dest.writeString(mName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
