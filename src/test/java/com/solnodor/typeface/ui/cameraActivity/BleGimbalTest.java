/*
 * Drives the camera screen against Robolectric's Bluetooth shadows. The LE scanner reports two
 * advertised devices. The tests check that only the gimbal's address gets a GATT connection, that
 * the connect icon and hint appear, that indications get switched on, and that control frames
 * reach the gimbal. setUp resets the static state that outlives an activity. It then installs a
 * connection interceptor that builds the gimbal's service whenever the activity connects while
 * answering is true. Each test starts the activity through start(), then drives disconnects,
 * adapter broadcasts, permissions or lifecycle through the shadows. Results are read from icons,
 * view visibility and the bytes last written to the gimbal's GATT.
 */
package com.solnodor.typeface.ui.cameraActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.clj.fastble.utils.HexUtil;
import com.solnodor.common.util.SharePFTool;
import com.solnodor.typeface.CameraTestSupport;
import com.solnodor.typeface.R;
import com.solnodor.typeface.application.MyApplication;
import com.solnodor.typeface.util.BleCodeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

/**
 * The camera screen finds the gimbal among the advertised devices, connects through the
 * FastBle replacement and talks to it. Robolectric's Bluetooth shadows play the gimbal.
 */
@RunWith(RobolectricTestRunner.class)
public class BleGimbalTest {

    /**
     * The address the interceptor answers for. Its first octet equals the 0xA4 that the first test
     * expects in MyApplication.deviceMac after connecting.
     */
    private static final String MAC = "A4:C1:38:00:11:22";
    private static final UUID SERVICE = UUID.fromString("0000ce00-0000-1000-8000-00805f9b34fb");
    private static final UUID CHAR = UUID.fromString("0000ce01-0000-1000-8000-00805f9b34fb");
    /**
     * CCCD is the standard client characteristic configuration descriptor (0x2902); the first test
     * reads its value to see that indications were enabled.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Application app;
    private ShadowBluetoothLeScanner scanner;
    private BluetoothDevice other;
    private BluetoothDevice gimbal;
    /** The gimbal answers a connect while true. */
    private boolean answering = true;
    /**
     * Kept so the permission test can pause and resume the same activity instead of starting a new
     * one.
     */
    private ActivityController<CameraActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SharePFTool.getInstance().putBooleanValue("isFirst", false);
        // deviceMac and is50ms are static, so a connection or a 50 ms frame from an earlier test
        // would otherwise still be visible; the first test asserts both change from these values.
        MyApplication.deviceMac = 0;
        BleCodeUtils.is50ms = false;
        CameraTestSupport.addCameras();
        // A present LE feature and an enabled adapter are the defaults; the last two tests switch
        // one of them off to show that no scan or connection happens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The other device is queued before the gimbal, so the scan reports a non-matching name
        // first; the first test asserts no GATT was opened to it.
        other = advertise("11:22:33:44:55:66", "Mi Band 4");
        gimbal = advertise(MAC, "QM-Aipai(BLE)");
        // Runs when the activity connects to the gimbal. It publishes one primary service holding
        // a writable, indicating characteristic with its CCCD, allows notifications on it, then
        // reports the connection. With answering false it returns before notifyConnection, so a
        // reconnect still creates a GATT but gets no connected callback.
        shadowOf(gimbal).setGattConnectionInterceptor(gatt -> {
            if (!answering) {
                return;
            }
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHAR,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(ch);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(ch);
            // Reported last, so the service is already discoverable when the activity's connection
            // callback runs.
            shadowOf(gatt).notifyConnection(MAC);
        });
    }

    /** A device advertising its complete local name (AD type 0x09). */
    private BluetoothDevice advertise(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        // One AD structure: a length byte, the type byte, then the name. The length counts the
        // type byte plus the name, so a 4-byte name gives length 5 and a 6-byte array.
        byte[] adv = new byte[n.length + 2];
        adv[0] = (byte) (n.length + 1);
        adv[1] = 0x09;
        System.arraycopy(n, 0, adv, 2, n.length);
        // parseFromBytes is not public API, so it is called by reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, adv));
        // RSSI -50 and timestamp 0; the result waits on the shadow scanner for any scan the
        // activity starts.
        scanner.addScanResult(new ScanResult(device, record, -50, 0));
        return device;
    }

    private CameraActivity start(boolean locationPermission) {
        // Granted before setup() so the permission is already in place while the activity is
        // created and resumed.
        if (locationPermission) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        // Runs the main-looper work posted during startup, such as scan results and the connection
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static int icon(CameraActivity activity) {
        ImageView blue = activity.findViewById(R.id.camera_blue);
        // 0 when no drawable is set, otherwise the resource id the drawable came from, compared
        // against R.drawable ids.
        return blue.getDrawable() == null ? 0 : shadowOf(blue.getDrawable()).getCreatedFromResId();
    }

    private BluetoothGatt gatt() {
        // The first GATT opened to the gimbal; after a reconnect later entries exist, but tests
        // here write and read through the first one.
        return shadowOf(gimbal).getBluetoothGatts().get(0);
    }

    private static CameraPresenterImpl presenter(CameraActivity activity) {
        // The presenter is a private field of the activity.
        return ReflectionHelpers.getField(activity, "mPresenter");
    }

    /** Waits for the pool thread's write to reach the gimbal. */
    private void assertWritten(String frame) {
        byte[] expected = HexUtil.hexStringToBytes(frame);
        // Polls for up to 2000 ms. The assert that follows reports the expected frame on timeout,
        // since waitFor's result is not checked here.
        CameraTestSupport.waitFor(() -> Arrays.equals(expected, shadowOf(gatt()).getLatestWrittenBytes()), 2000);
        assertArrayEquals(frame, expected, shadowOf(gatt()).getLatestWrittenBytes());
    }

    @Test
    public void findsGimbalConnectsAndTalksToIt() {
        CameraActivity activity = start(true);

        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        assertEquals(1, shadowOf(gimbal).getBluetoothGatts().size());
        assertEquals(R.drawable.blue_icon_connect, icon(activity));
        assertEquals(0xA4, MyApplication.deviceMac);
        View hint = activity.findViewById(R.id.blue_hint_tv);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Two seconds of looper time are enough for the hint's delayed hide to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, hint.getVisibility());

        // Indications were switched on through the client configuration descriptor.
        BluetoothGattCharacteristic ch = gatt().getService(SERVICE).getCharacteristic(CHAR);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, ch.getDescriptor(CCCD).getValue());

        // The presenter writes the frame for this code to the gimbal's characteristic;
        // assertWritten compares every byte.
        presenter(activity).controlBleState(BleCodeUtils.onLight100ms);
        assertWritten("ABB08F02FF15");

        // Only the gimbal's 50 ms frame sets is50ms.
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), ch, HexUtil.hexStringToBytes("abf00102045e"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BleCodeUtils.is50ms);
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), ch, HexUtil.hexStringToBytes("abf00102035f"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BleCodeUtils.is50ms);
    }

    @Test
    public void manualStopOfRecordingSwitchesTheLightOff() {
        CameraPresenterImpl presenter = presenter(start(true));

        // Starting a 15 s recording timer writes one frame and cancelling it writes a different
        // one; both are compared byte for byte.
        presenter.startRecordingTimer(15);
        assertWritten("ABB08FFFFF18");
        presenter.cancelRecordingTimer();
        assertWritten("ABB080FFFF27");
    }

    @Test
    public void disconnectShowsUnopenAndScansAgain() {
        CameraActivity activity = start(true);
        // Switched off before the disconnect, so the reconnect that follows opens a GATT but
        // cannot turn the icon back to connected.
        answering = false;

        shadowOf(gatt()).notifyDisconnection(MAC);
        // Runs the disconnect handling, including the new scan and connect it starts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.drawable.blue_icon_unopen, icon(activity));
        // The new scan found the gimbal again and opened a second connection.
        assertEquals(2, shadowOf(gimbal).getBluetoothGatts().size());
    }

    @Test
    public void bluetoothSwitchedOnScansAgain() {
        // The adapter is off while the activity starts, so no scan and no GATT happen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        CameraActivity activity = start(true);
        assertTrue(shadowOf(gimbal).getBluetoothGatts().isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Sent to the application as the system would send it; the activity's receiver reacts to
        // STATE_ON once the looper idles.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.drawable.blue_icon_connect, icon(activity));
    }

    @Test
    public void withoutLocationPermissionOrBleNothingIsScanned() {
        // Without location permission the activity starts no scan at all.
        CameraActivity activity = start(false);
        assertTrue(scanner.getActiveScans().isEmpty());
        assertTrue(shadowOf(gimbal).getBluetoothGatts().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission now granted but the LE feature reported missing; pause and resume run the
        // checks again, and there is still no connection.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(gimbal).getBluetoothGatts().isEmpty());

        // With both conditions met, the same resume path scans and connects.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.blue_icon_connect, icon(activity));
    }
}
