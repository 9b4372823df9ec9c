/*
 * Feeds a fresh ShakeEventListener synthetic accelerometer readings through shakesFor and counts
 * how often its OnShakeListener fires. The tests vary the swing size, the time between readings
 * and the pause between bursts.
 */
package com.garlator.callannouncer;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeEventListenerTest {
    /**
     * JUnit 4 makes a new instance for each test, so the count starts at 0 per test, but it keeps
     * adding up across shakesFor calls within one test.
     */
    private int shakes = 0;

    /** Feeds readings of x acceleration (y 0, z gravity), one every stepMs. */
    private int shakesFor(long stepMs, float... xs) {
        ShakeEventListener listener = new ShakeEventListener();
        listener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
            public void onShake() {
                shakes++;
            }
        });
        for (int i = 0; i < xs.length; i++) {
            // Timestamps are in nanoseconds: with stepMs 100 they run 0, 100000000, 200000000,
            // which is 100 ms apart. The long constant keeps the product from overflowing an int.
            listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{xs[i], 0, 9.8f})
                    .setTimestamp(i * stepMs * 1000000L).build());
        }
        return shakes;
    }

    @Test
    public void strongQuickChangesAreOneShake() {
        // Six reversals of 30 between readings 100 ms apart count as a single shake.
        assertEquals(1, shakesFor(100, 0, 15, -15, 15, -15, 15, -15));
    }

    @Test
    public void gentleMovementStillnessAndSlowSwingsAreNoShake() {
        assertEquals(0, shakesFor(100, 0, 3, -3, 3, -3, 3, -3));
        assertEquals(0, shakesFor(100, 0, 0, 0, 0, 0));
        // The same swings spaced 800 ms apart give no shake, so timing matters as well as size.
        assertEquals(0, shakesFor(800, 0, 15, -15, 15, -15));
    }

    @Test
    public void aSecondShakeLaterIsCountedAgain() {
        // x stays at 15 from 300 ms to 1300 ms between the two bursts of swings, and the second
        // burst counts again.
        assertEquals(2, shakesFor(100, -15, 15, -15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, -15, 15, -15));
    }
}
