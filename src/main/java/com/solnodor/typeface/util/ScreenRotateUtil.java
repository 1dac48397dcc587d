/*
 * Watches the gravity sensor and reports one of three orientation states to a listener, but only
 * when the state changes. Listening starts in the constructor and lasts until stopSensor is
 * called.
 */
package com.solnodor.typeface.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ScreenRotateUtil {

    public final static String mVerticalLeft="H_L";
    public final static String mVerticalRight="H_R";
    public final static String mVerticalDefault="V_D";
    /**
     * Both fields start at the default state, so no callback fires until a reading first moves
     * away from it.
     */
    private String lastCurrentState = mVerticalDefault;
    private String currentState = mVerticalDefault;
    private SensorManager sm;
    private Sensor sensor;
    private ChangeListener mChageListener;

    public ScreenRotateUtil(Context context, ChangeListener changeListener) {
        mChageListener = changeListener;
        sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
        sm.registerListener(mListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // The later x > y check overrides this block. Traces: x=-9, y=-2 gives H_R; x=-2, y=-9
            // gives H_L; x=0, y=9.8 gives V_D; x=9, y=1 gives H_L; x equal to y keeps the previous
            // state.
            if (x < 0 && y < 0) {//如果在第3象限
                if (y > x) {
                    currentState = mVerticalRight;
                }
            } else {
                if (y > x) {
                    currentState = mVerticalDefault;
                }
            }

            if (x > y) {
                currentState = mVerticalLeft;
            }

            if (!lastCurrentState.equals(currentState)) {
                mChageListener.isChanged(currentState);
            }
            lastCurrentState = currentState;

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    public interface ChangeListener {

        void isChanged(String state);

    }

    /**
     * Must be called to stop the callbacks, since the listener stays registered until then.
     */
    public void stopSensor() {
        sm.unregisterListener(mListener);
    }

}
