/*
 * Turns accelerometer readings into shake events: readings are sampled at most once every 50 ms,
 * the size of the change since the previous sample is divided by the elapsed time and scaled, and
 * the ShakeListener is called when that reaches SHAKE_THRESHOLD. Listening starts in the
 * constructor and lasts until unregisterSensor is called.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    private Context context;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private ShakeListener listener;

    public interface ShakeListener {
        void onShake();
    }

    public ShakeDetector(Context context) {
        this.context = context;
        registerSensor();
    }

    public void registerSensor() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // Devices without an accelerometer are never registered, so no shake is reported.
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unregisterSensor() {
        sensorManager.unregisterListener(this);
    }

    public void setShakeListener(ShakeListener listener) {
        this.listener = listener;
    }



    /******************************************************************************************/
    /**************************************Shake Detection*************************************/
    /******************************************************************************************/
    private long lastUpdateTime;
    private float lastX, lastY, lastZ;
    private static final int SHAKE_THRESHOLD = 5000;

    @Override
    public void onSensorChanged(SensorEvent event) {
        long curTime = System.currentTimeMillis();
        // On the first reading the baseline values and time are zero, so the huge elapsed time
        // makes speed near zero and that reading only sets the baseline.
        long diffTime = curTime - lastUpdateTime;
        // Readings under 50 ms apart are dropped and do not move the baseline.
        if (diffTime < 50) return;
        lastUpdateTime = curTime;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float diffX = x - lastX;
        float diffY = y - lastY;
        float diffZ = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;
        // Example: changes of 18, 24 and 0 give a length of 30; over 60 ms that is 30 / 60 × 10000
        // = 5000, which just reaches the threshold.
        double speed = Math.sqrt(diffX * diffX + diffY * diffY + diffZ * diffZ) / diffTime * 10000;

        if (speed >= SHAKE_THRESHOLD) {
            // Fires on every qualifying sample, so a long shake can call onShake many times, at
            // most once per 50 ms.
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
