package com.solnodor.typeface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's cameras for tests: registers a front and a rear camera, and delivers NV21
 * preview frames (a dark picture, optionally with one bright square: the face the tracker finds).
 */
public final class CameraTestSupport {
    /** Robolectric's default preview size. */
    public static final int WIDTH = 640, HEIGHT = 480;

    private CameraTestSupport() {
    }

    public static void addCameras() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** An NV21 frame of the sensor's size; the square (in sensor coordinates) is bright, or none if size is 0. */
    public static byte[] frame(int left, int top, int size) {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i < WIDTH * HEIGHT ? 16 : 128);
        }
        for (int y = top; y < top + size; y++) {
            for (int x = left; x < left + size; x++) {
                nv21[y * WIDTH + x] = (byte) 235;
            }
        }
        return nv21;
    }

    /** The camera the activity's display has open. */
    public static Camera openCamera(Activity cameraActivity) {
        Object display = ReflectionHelpers.getField(cameraActivity, "mCameraDisplay");
        return ReflectionHelpers.getField(display, "mCamera");
    }

    /** Hands the frame to the open camera's preview callback and waits for the display's frame thread. */
    public static void deliver(Activity cameraActivity, byte[] nv21) {
        shadowOf(openCamera(cameraActivity)).invokePreviewCallback(nv21);
        Object display = ReflectionHelpers.getField(cameraActivity, "mCameraDisplay");
        ExecutorService frames = ReflectionHelpers.getField(display, "mFrameExecutor");
        try {
            frames.submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /** Waits a moment for background threads, running the main looper meanwhile. */
    public static void settle() {
        waitFor(() -> false, 300);
    }

    /** Runs the main looper until the condition holds; false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
