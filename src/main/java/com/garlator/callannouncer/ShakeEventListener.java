package com.garlator.callannouncer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Tells a shake from the accelerometer readings: several strong changes of acceleration within a
 * short time. onShake is called once for each shake.
 */
public class ShakeEventListener implements SensorEventListener {
    /** Sum of the changes on the three axes, in m/s², that counts as a strong change. */
    private static final float MIN_CHANGE = 15f;
    /** Strong changes that make a shake. */
    private static final int CHANGES_FOR_SHAKE = 3;
    /** Time in which those changes must come, in nanoseconds (the unit of event timestamps). */
    private static final long SHAKE_WINDOW_NS = 1000000000L;

    public interface OnShakeListener {
        void onShake();
    }

    private OnShakeListener mShakeListener;
    private float[] lastValues = null;
    private long firstChangeTime = 0;
    private int changeCount = 0;

    public void setOnShakeListener(OnShakeListener listener) {
        mShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        // The first reading is only stored, since a change needs two readings.
        if (lastValues != null) {
            // Example: going from (15, 0, 9.8) to (-15, 0, 9.8) gives 30 + 0 + 0 = 30, above 15.
            float change = Math.abs(values[0] - lastValues[0]) + Math.abs(values[1] - lastValues[1]) + Math.abs(values[2] - lastValues[2]);
            if (change > MIN_CHANGE) {
                // A strong change after the window has passed starts a new shake.
                if ((changeCount == 0) || (event.timestamp - firstChangeTime > SHAKE_WINDOW_NS)) {
                    firstChangeTime = event.timestamp;
                    changeCount = 0;
                }
                changeCount++;
                // The test is == rather than >=, so a fourth or later change in the same window
                // does not call onShake again. With no listener set, changes are still counted.
                if ((changeCount == CHANGES_FOR_SHAKE) && (mShakeListener != null)) {
                    mShakeListener.onShake();
                }
            }
        }
        // Copy the values, because the framework may reuse the event object after this call
        // returns.
        lastValues = new float[]{values[0], values[1], values[2]};
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
