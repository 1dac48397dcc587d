package com.solnodor.typeface.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 重力方向: listens to the accelerometer between start() and stop() and keeps how the device is
 * turned, as a number of quarter turns counter-clockwise from upright portrait (see
 * {@link #getDirection()}). The value is static, so the camera display reads it without a
 * reference to this object; it keeps its last value while stopped.
 */
public class Accelerometer {

    /** upright portrait */
    public static final int DEG_0 = 0;
    /** turned a quarter counter-clockwise: the top of the device points left */
    public static final int DEG_90 = 1;
    /** upside down */
    public static final int DEG_180 = 2;
    /** turned a quarter clockwise: the top of the device points right */
    public static final int DEG_270 = 3;

    private static volatile int direction = DEG_0;

    private SensorManager mSensorManager;
    private boolean hasStarted = false;

    public Accelerometer(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * @return one of DEG_0, DEG_90, DEG_180, DEG_270
     */
    public static int getDirection() {
        return direction;
    }

    public void start() {
        if (hasStarted) {
            return;
        }
        hasStarted = true;
        mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        if (!hasStarted) {
            return;
        }
        hasStarted = false;
        mSensorManager.unregisterListener(mListener);
    }

    private SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The reading points away from the ground in device axes (x right, y up in portrait):
            // upright it is +y, with the top turned to the left it is +x.
            float x = event.values[0];
            float y = event.values[1];
            // Lying flat neither axis carries the weight; keep the last direction.
            if (Math.abs(x) < 3 && Math.abs(y) < 3) {
                return;
            }
            if (Math.abs(x) > Math.abs(y)) {
                direction = x > 0 ? DEG_90 : DEG_270;
            } else {
                direction = y > 0 ? DEG_0 : DEG_180;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
