package com.solnodor.typeface.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.solnodor.typeface.CameraTestSupport;
import com.solnodor.typeface.R;
import com.solnodor.typeface.application.MyApplication;
import com.solnodor.typeface.ui.cameraActivity.CameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Live face follow: FaceService started as LiveActivity starts it, with a gimbal connected
 * through Robolectric's Bluetooth shadows and the screen played through {@link ShadowScreenImageReader}.
 * The screen is 1080 x 1920, so the service captures 180 x 320.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = FaceServiceTest.ShadowScreenImageReader.class)
public class FaceServiceTest {

    static final String GIMBAL_SERVICE = "0000ce00-0000-1000-8000-00805f9b34fb";
    static final String GIMBAL_WRITE = "0000ce01-0000-1000-8000-00805f9b34fb";

    /**
     * Connects the gimbal with this MAC through BleManager: the shadow GATT offers the gimbal
     * service with one characteristic, and the connection and service discovery are answered.
     */
    public static BleDevice connectGimbal(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GIMBAL_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(GIMBAL_WRITE),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BleDevice[] connected = new BleDevice[1];
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                connected[0] = bleDevice;
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            }
        });
        BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(new BleDevice(adapter.getRemoteDevice(mac), null));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(mac);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("gimbal connected", connected[0]);
        return connected[0];
    }

    /** What the capture consent screen hands back: the projection token as a binder extra. */
    public static Intent consent() {
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        return new Intent().putExtras(extras);
    }

    private BleDevice gimbal;

    @Before
    public void setUp() {
        gimbal = connectGimbal("C0:11:22:33:44:55");
        // the first MAC octet, as the camera screen sets it on connecting
        MyApplication.deviceMac = 0xC0;
        CameraActivity.isRearCamera = false;
    }

    private ServiceController<FaceService> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceService.class)
                .putExtra("result_code", Activity.RESULT_OK)
                .putExtra("bledevice", gimbal)
                .putExtra("intent", consent());
        return Robolectric.buildService(FaceService.class, intent).create().startCommand(0, 1);
    }

    /** The latest frame the service wrote to the gimbal (written on the pool thread), as hex. */
    private String written() {
        BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(gimbal);
        CameraTestSupport.waitFor(() -> shadowOf(gatt).getLatestWrittenBytes() != null, 2000);
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        return bytes == null ? null : HexUtil.formatHexString(bytes, false).toUpperCase();
    }

    /**
     * A 180 x 320 RGBA frame, black with a white square (the face) at columns left..left+size-1 and
     * rows 100..100+size-1; padding extra columns at the right end of each buffer row.
     */
    private static void playScreen(int left, int size, int padding) {
        int width = 180 + padding;
        ByteBuffer rgba = ByteBuffer.allocate(width * 320 * 4);
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < width; x++) {
                boolean face = x >= left && x < left + size && y >= 100 && y < 100 + size;
                rgba.put(face ? (byte) 0xff : 0).put(face ? (byte) 0xff : 0).put(face ? (byte) 0xff : 0).put((byte) 0xff);
            }
        }
        rgba.rewind();
        ShadowScreenImageReader.play(rgba, width * 4);
    }

    @Test
    public void startShowsNotificationFollowsFaceOffCentreAndStopsOnDestroy() {
        ServiceController<FaceService> controller = start();
        FaceService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.background_runing),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("notification_id", notification.getChannelId());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("notification_id"));
        assertEquals(180, ShadowScreenImageReader.last.getWidth());
        assertEquals(320, ShadowScreenImageReader.last.getHeight());

        // face 40 px wide at 20: on screen 120..360, its centre 300 px left of the screen centre;
        // the front camera turns right at (300 - 120) * 0.2 = 36
        playScreen(20, 40, 0);
        assertEquals("ABA1020024FF8F", written());

        controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void rearCameraFaceRunningPastRightEdgeTurnsRight() {
        CameraActivity.isRearCamera = true;
        start();
        // 20 columns of row padding lie right of the screen: a face at 150..199 is 900..1200 on
        // screen, 300 wide and 120 past the right edge; right_spin at |1080 - 300| = 780
        playScreen(150, 50, 20);
        assertEquals("ABA102030CFFA4", written());
    }

    @Test
    public void destroyBeforeAnyFrameEndsTheCaptureAndARestartWithoutIntentIsQuiet() {
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        int before = displays.getDisplays().length;
        ServiceController<FaceService> controller = start();
        assertEquals(before + 1, displays.getDisplays().length);
        controller.destroy();
        assertEquals(before, displays.getDisplays().length);
        assertTrue(ShadowLog.getLogsForTag("MediaProjection").stream().anyMatch(log -> log.msg.contains("stopping projection")));

        // the system restarts the sticky service with no intent
        Robolectric.buildService(FaceService.class).create().get().onStartCommand(null, 0, 2);
    }

    /**
     * Plays the screen for the service's ImageReader: the reader's listener is told a frame is
     * there, and acquireLatestImage hands back that frame as an Image with one RGBA plane.
     */
    @Implements(ImageReader.class)
    public static class ShadowScreenImageReader {
        static ImageReader last;
        static ImageReader.OnImageAvailableListener listener;
        static Image next;

        @RealObject
        private ImageReader reader;

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener l, Handler handler) {
            last = reader;
            listener = l;
        }

        @Implementation
        protected Image acquireLatestImage() {
            Image image = next;
            next = null;
            return image;
        }

        static void play(ByteBuffer rgba, int rowStride) {
            next = new RgbaImage(last.getWidth(), last.getHeight(), rgba, rowStride);
            listener.onImageAvailable(last);
        }
    }

    private static class RgbaImage extends Image {
        private final int width;
        private final int height;
        private final Plane plane;

        RgbaImage(int width, int height, ByteBuffer buffer, int rowStride) {
            this.width = width;
            this.height = height;
            plane = new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }

        @Override
        public int getFormat() {
            return 0x1;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{plane};
        }

        @Override
        public void close() {
        }
    }
}
