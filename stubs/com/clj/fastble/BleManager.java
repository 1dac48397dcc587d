/*
 * The app's own replacement for FastBle (com.clj.fastble), which no registry serves: written from
 * this app's callers on top of android.bluetooth, with only the members the app uses.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 蓝牙 BLE 管理 (单例). Scans with BluetoothLeScanner, connects with BluetoothDevice.connectGatt and
 * talks to the device through BluetoothGatt. The Bluetooth stack reports on its own threads (and
 * Robolectric's shadows report inside the very call that caused the event), so every result is
 * posted to the main thread and every app callback runs there. write may be called from any
 * thread; the other methods are meant for the main thread.
 */
public class BleManager {

    private static final String TAG = "BleManager";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final BleManager INSTANCE = new BleManager();

    private Application mContext;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mLogEnabled;
    private int mReConnectCount;
    private long mReConnectInterval;
    private long mConnectOverTime = 10000;
    private int mOperateTimeout = 5000;
    private BleScanRuleConfig mScanRule = new BleScanRuleConfig.Builder().build();

    // Scan state, used on the main thread only. mLeScanCallback is non-null while a scan runs.
    private BluetoothLeScanner mScanner;
    private ScanCallback mLeScanCallback;
    private BleScanCallback mScanCallback;
    private final Map<String, BleDevice> mScanResults = new LinkedHashMap<>();
    /** Every device any scan has seen, by MAC, so connect(mac) uses the scanned device. */
    private final Map<String, BleDevice> mKnownDevices = new HashMap<>();

    /** Open or opening connections by MAC. */
    private final Map<String, Connection> mConnections = new ConcurrentHashMap<>();

    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            log("scan time-out");
            endScan();
        }
    };

    private BleManager() {
    }

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Must be called once, from Application.onCreate, before anything else. Starts from a clean
     * state: no scan, no connections.
     */
    public void init(Application app) {
        mContext = app;
        mHandler = new Handler(Looper.getMainLooper());
        mScanner = null;
        mLeScanCallback = null;
        mScanCallback = null;
        mScanResults.clear();
        mKnownDevices.clear();
        mConnections.clear();
    }

    /**
     * Logs each step under the tag "BleManager" when enabled.
     */
    public BleManager enableLog(boolean enable) {
        mLogEnabled = enable;
        return this;
    }

    /**
     * A failed connect is tried again count more times, interval ms after the failure, before
     * onConnectFail is reported.
     */
    public BleManager setReConnectCount(int count, long interval) {
        mReConnectCount = count;
        mReConnectInterval = interval;
        return this;
    }

    /**
     * Time allowed for one connect attempt, connection and service discovery together.
     */
    public BleManager setConnectOverTime(long time) {
        mConnectOverTime = time;
        return this;
    }

    /**
     * Time allowed for a write or an indicate to be answered.
     */
    public BleManager setOperateTimeout(int time) {
        mOperateTimeout = time;
        return this;
    }

    public boolean isSupportBle() {
        return BluetoothAdapter.getDefaultAdapter() != null
                && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the system to switch Bluetooth on; the result arrives as the
     * BluetoothAdapter.ACTION_STATE_CHANGED broadcast.
     */
    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    public void initScanRule(BleScanRuleConfig config) {
        mScanRule = config;
    }

    /**
     * Scans for all BLE devices until the scan rule's time-out or cancelScan. With Bluetooth off
     * or a scan already running, only onScanStarted(false) is called.
     */
    public void scan(BleScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (mLeScanCallback != null || scanner == null) {
            log("scan not started: " + (scanner == null ? "bluetooth is off" : "a scan is running"));
            callback.onScanStarted(false);
            return;
        }
        mScanner = scanner;
        mScanCallback = callback;
        mScanResults.clear();
        mLeScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                final ScanCallback from = this;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDeviceFound(from, result);
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Nothing more will come; the time-out still ends the scan and reports it.
                log("scan failed, error " + errorCode);
            }
        };
        log("scan started");
        callback.onScanStarted(true);
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        scanner.startScan(null, settings, mLeScanCallback);
        if (mScanRule.getScanTimeOut() > 0) {
            mHandler.postDelayed(mScanTimeout, mScanRule.getScanTimeOut());
        }
    }

    /**
     * Stops a running scan; its callback then gets onScanFinished with the devices found so far.
     */
    public void cancelScan() {
        log("scan cancelled");
        endScan();
    }

    private void onDeviceFound(ScanCallback from, ScanResult result) {
        // Results still queued when the scan ended are dropped.
        if (from != mLeScanCallback) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        if (mScanResults.containsKey(device.getAddress())) {
            return;
        }
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        BleDevice bleDevice = new BleDevice(device, name);
        mScanResults.put(device.getAddress(), bleDevice);
        mKnownDevices.put(device.getAddress(), bleDevice);
        log("found " + bleDevice.getName() + " " + bleDevice.getMac());
        BleScanCallback callback = mScanCallback;
        callback.onLeScan(bleDevice);
        callback.onScanning(bleDevice);
    }

    private void endScan() {
        if (mLeScanCallback == null) {
            return;
        }
        mHandler.removeCallbacks(mScanTimeout);
        // The scanner refuses stopScan while Bluetooth is off; the scan has ended then anyway.
        if (isBlueEnable()) {
            mScanner.stopScan(mLeScanCallback);
        }
        final BleScanCallback callback = mScanCallback;
        final List<BleDevice> found = new ArrayList<>(mScanResults.values());
        mScanner = null;
        mLeScanCallback = null;
        mScanCallback = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanFinished(found);
            }
        });
    }

    /**
     * Connects to the device with this MAC (upper case), discovers its services and reports
     * onConnectSuccess, or onConnectFail once the reconnect attempts are used up. A device a scan
     * has seen is used as seen; any other MAC is looked up on the adapter.
     */
    public void connect(String mac, BleGattCallback callback) {
        BleDevice bleDevice = mKnownDevices.get(mac);
        if (bleDevice == null) {
            bleDevice = new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), null);
        }
        Connection old = mConnections.remove(mac);
        if (old != null) {
            old.close();
        }
        Connection connection = new Connection(bleDevice, callback);
        mConnections.put(mac, connection);
        log("connect " + mac);
        callback.onStartConnect();
        connection.attempt();
    }

    /**
     * True from onConnectSuccess until the link is lost.
     */
    public boolean isConnected(BleDevice bleDevice) {
        Connection connection = mConnections.get(bleDevice.getMac());
        return connection != null && connection.connected;
    }

    /**
     * The GATT of the device's connection, null when there is none.
     */
    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection connection = mConnections.get(bleDevice.getMac());
        return connection != null ? connection.gatt : null;
    }

    /**
     * Drops the device's connection. A connected device reports onDisConnected(true, ...) once the
     * link is down; a connect still in progress just stops, without a callback.
     */
    public void disconnect(BleDevice bleDevice) {
        Connection connection = mConnections.get(bleDevice.getMac());
        if (connection == null) {
            return;
        }
        log("disconnect " + bleDevice.getMac());
        if (connection.connected) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        } else {
            mConnections.remove(bleDevice.getMac(), connection);
            connection.close();
        }
    }

    /**
     * Writes data to the characteristic charUuid of service serviceUuid on a connected device,
     * in one packet.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String charUuid, byte[] data, final BleWriteCallback callback) {
        Connection connection = mConnections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic =
                connection != null && connection.connected ? connection.find(serviceUuid, charUuid) : null;
        if (characteristic == null || data == null || data.length == 0) {
            final BleException e = new BleException(BleException.ERROR_CODE_OTHER, characteristic == null
                    ? "not connected, or no characteristic " + charUuid : "no data to write");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onWriteFailure(e);
                }
            });
            return;
        }
        connection.write(characteristic, data, callback);
    }

    /**
     * Switches on indications of the characteristic charUuid of service serviceUuid: enables them
     * locally, then writes ENABLE_INDICATION_VALUE to its client configuration descriptor. After
     * onIndicateSuccess, each value the device indicates comes to onCharacteristicChanged.
     */
    public void indicate(BleDevice bleDevice, String serviceUuid, String charUuid, final BleIndicateCallback callback) {
        Connection connection = mConnections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic =
                connection != null && connection.connected ? connection.find(serviceUuid, charUuid) : null;
        if (characteristic == null) {
            final BleException e = new BleException(BleException.ERROR_CODE_OTHER,
                    "not connected, or no characteristic " + charUuid);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onIndicateFailure(e);
                }
            });
            return;
        }
        connection.indicate(characteristic, callback);
    }

    private void log(String message) {
        if (mLogEnabled) {
            Log.d(TAG, message);
        }
    }

    /**
     * A write or indicate waiting for its answer, or an indicate subscription.
     */
    private static class Operation {
        BleWriteCallback writeCallback;
        BleIndicateCallback indicateCallback;
        byte[] data;
        /** Pending time-out; null once the answer came. */
        Runnable timeout;
    }

    /**
     * One device's connection. It is the BluetoothGattCallback of its GATT and moves each event
     * to the main thread before acting on it.
     */
    private class Connection extends BluetoothGattCallback {

        final BleDevice bleDevice;
        final BleGattCallback callback;
        volatile BluetoothGatt gatt;
        volatile boolean connected;
        boolean activeDisconnect;
        int retriesLeft = mReConnectCount;
        /** Writes waiting for onCharacteristicWrite, by characteristic. */
        final Map<UUID, Operation> writes = new ConcurrentHashMap<>();
        /** Indicate subscriptions, by characteristic. */
        final Map<UUID, Operation> indications = new ConcurrentHashMap<>();

        final Runnable connectTimeout = new Runnable() {
            @Override
            public void run() {
                fail(new BleException(BleException.ERROR_CODE_TIMEOUT,
                        "connect timed out after " + mConnectOverTime + " ms"));
            }
        };
        final Runnable retry = new Runnable() {
            @Override
            public void run() {
                attempt();
            }
        };

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        void attempt() {
            mHandler.postDelayed(connectTimeout, mConnectOverTime);
            BluetoothDevice device = bleDevice.getDevice();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = device.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(mContext, false, this);
            }
            if (gatt == null) {
                fail(new BleException(BleException.ERROR_CODE_OTHER, "connectGatt gave no GATT"));
            }
        }

        /**
         * Ends this attempt; tries again after the reconnect interval while attempts are left,
         * otherwise reports onConnectFail.
         */
        void fail(BleException e) {
            log("connect attempt failed: " + e);
            close();
            if (retriesLeft > 0) {
                retriesLeft--;
                mHandler.postDelayed(retry, mReConnectInterval);
            } else {
                mConnections.remove(bleDevice.getMac(), this);
                callback.onConnectFail(bleDevice, e);
            }
        }

        void close() {
            mHandler.removeCallbacks(connectTimeout);
            mHandler.removeCallbacks(retry);
            BluetoothGatt g = gatt;
            gatt = null;
            connected = false;
            if (g != null) {
                g.disconnect();
                g.close();
            }
        }

        BluetoothGattCharacteristic find(String serviceUuid, String charUuid) {
            BluetoothGatt g = gatt;
            BluetoothGattService service = g != null ? g.getService(UUID.fromString(serviceUuid)) : null;
            return service != null ? service.getCharacteristic(UUID.fromString(charUuid)) : null;
        }

        void write(final BluetoothGattCharacteristic characteristic, byte[] data, final BleWriteCallback writeCallback) {
            final UUID uuid = characteristic.getUuid();
            final Operation op = new Operation();
            op.writeCallback = writeCallback;
            op.data = data;
            op.timeout = new Runnable() {
                @Override
                public void run() {
                    if (writes.remove(uuid, op)) {
                        writeCallback.onWriteFailure(new BleException(BleException.ERROR_CODE_TIMEOUT,
                                "write timed out after " + mOperateTimeout + " ms"));
                    }
                }
            };
            writes.put(uuid, op);
            mHandler.postDelayed(op.timeout, mOperateTimeout);
            characteristic.setValue(data);
            BluetoothGatt g = gatt;
            if ((g == null || !g.writeCharacteristic(characteristic)) && writes.remove(uuid, op)) {
                mHandler.removeCallbacks(op.timeout);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        writeCallback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER,
                                "writeCharacteristic refused"));
                    }
                });
            }
        }

        void indicate(BluetoothGattCharacteristic characteristic, final BleIndicateCallback indicateCallback) {
            final UUID uuid = characteristic.getUuid();
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            BluetoothGatt g = gatt;
            if (descriptor == null || !g.setCharacteristicNotification(characteristic, true)) {
                indicateFailLater(indicateCallback, descriptor == null
                        ? "characteristic has no client configuration descriptor"
                        : "setCharacteristicNotification refused");
                return;
            }
            final Operation op = new Operation();
            op.indicateCallback = indicateCallback;
            op.timeout = new Runnable() {
                @Override
                public void run() {
                    if (indications.remove(uuid, op)) {
                        indicateCallback.onIndicateFailure(new BleException(BleException.ERROR_CODE_TIMEOUT,
                                "indicate timed out after " + mOperateTimeout + " ms"));
                    }
                }
            };
            indications.put(uuid, op);
            mHandler.postDelayed(op.timeout, mOperateTimeout);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            if (!g.writeDescriptor(descriptor) && indications.remove(uuid, op)) {
                mHandler.removeCallbacks(op.timeout);
                indicateFailLater(indicateCallback, "writeDescriptor refused");
            }
        }

        private void indicateFailLater(final BleIndicateCallback indicateCallback, String why) {
            final BleException e = new BleException(BleException.ERROR_CODE_OTHER, why);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    indicateCallback.onIndicateFailure(e);
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Events of a GATT this connection has already closed are ignored.
                    if (g != gatt) {
                        return;
                    }
                    log("connection state " + newState + ", status " + status);
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        if (!connected && !g.discoverServices()) {
                            fail(new BleException(BleException.ERROR_CODE_OTHER, "discoverServices refused"));
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (connected) {
                            close();
                            mConnections.remove(bleDevice.getMac(), Connection.this);
                            callback.onDisConnected(activeDisconnect, bleDevice, g, status);
                        } else {
                            fail(new BleException(BleException.ERROR_CODE_GATT,
                                    "connection failed, gatt status " + status));
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt || connected) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mHandler.removeCallbacks(connectTimeout);
                        connected = true;
                        log("connected " + bleDevice.getMac());
                        callback.onConnectSuccess(bleDevice, g, status);
                    } else {
                        fail(new BleException(BleException.ERROR_CODE_GATT,
                                "service discovery failed, gatt status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Operation op = writes.remove(characteristic.getUuid());
                    if (op == null) {
                        return;
                    }
                    mHandler.removeCallbacks(op.timeout);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        op.writeCallback.onWriteSuccess(1, 1, op.data);
                    } else {
                        op.writeCallback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT,
                                "write failed, gatt status " + status));
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    UUID uuid = descriptor.getCharacteristic().getUuid();
                    Operation op = indications.get(uuid);
                    if (op == null || op.timeout == null) {
                        return;
                    }
                    mHandler.removeCallbacks(op.timeout);
                    op.timeout = null;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        op.indicateCallback.onIndicateSuccess();
                    } else {
                        indications.remove(uuid, op);
                        op.indicateCallback.onIndicateFailure(new BleException(BleException.ERROR_CODE_GATT,
                                "enabling indications failed, gatt status " + status));
                    }
                }
            });
        }

        /**
         * Before Android 13 the value is only in the characteristic, and it may change before the
         * main thread runs, so it is copied here.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            changed(characteristic.getUuid(), value != null ? value.clone() : null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(characteristic.getUuid(), value);
        }

        private void changed(final UUID uuid, final byte[] value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Operation op = indications.get(uuid);
                    if (op != null) {
                        op.indicateCallback.onCharacteristicChanged(value);
                    }
                }
            });
        }
    }
}
