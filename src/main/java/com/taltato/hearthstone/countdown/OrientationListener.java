/*
 * Turns rotation-vector sensor readings into pitch and roll angles, corrected for the current
 * display rotation, and hands them to one callback. start remembers the callback and registers
 * this object with the sensor manager. onSensorChanged filters the events and passes the rest to
 * dispatchOrientation. stop unregisters and clears the callback, so readings reach a callback only
 * between start and stop.
 */
package com.taltato.hearthstone.countdown;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationListener implements SensorEventListener {

    private final Sensor rotationSensor;
    private final SensorManager sensorManager;
    private final WindowManager windowManager;
    private OrientationCallback callback;
    /**
     * Last accuracy the sensor reported. It starts at 0, the value of SENSOR_STATUS_UNRELIABLE, so
     * readings are dropped until a non-zero accuracy is reported.
     */
    private int accuracy;

    public OrientationListener(Context context) {
        this.windowManager = (WindowManager) context.getSystemService("window");
        this.sensorManager = (SensorManager) context.getSystemService("sensor");
        this.rotationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    private void dispatchOrientation(float[] values) {
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
        int remapX;
        int remapY;
        int rotation = this.windowManager.getDefaultDisplay().getRotation();
        // Axes are remapped so that pitch and roll stay relative to the screen as it is currently
        // turned; any rotation other than 90, 180 or 270 degrees uses the upright mapping.
        if (rotation == Surface.ROTATION_90) {
            remapX = SensorManager.AXIS_Z;
            remapY = SensorManager.AXIS_MINUS_X;
        } else if (rotation == Surface.ROTATION_180) {
            remapX = SensorManager.AXIS_MINUS_X;
            remapY = SensorManager.AXIS_MINUS_Z;
        } else if (rotation != Surface.ROTATION_270) {
            remapX = SensorManager.AXIS_X;
            remapY = SensorManager.AXIS_Z;
        } else {
            remapX = SensorManager.AXIS_MINUS_Z;
            remapY = SensorManager.AXIS_X;
        }
        float[] adjusted = new float[9];
        SensorManager.remapCoordinateSystem(rotationMatrix, remapX, remapY, adjusted);
        float[] orientationValues = new float[3];
        SensorManager.getOrientation(adjusted, orientationValues);
        // getOrientation yields radians; the sign is flipped and the value is scaled by 57, so an
        // orientation entry of -0.5 gives 28.5.
        float pitch = -orientationValues[1] * 57.0f;
        float roll = -orientationValues[2] * 57.0f;
        this.callback.onOrientationChanged(pitch, roll);
    }

    public void start(OrientationCallback orientationCallback) {
        // Passing the callback already held does nothing, so repeated starts do not register
        // twice. Without a rotation sensor the callback is still stored but is never called.
        if (this.callback == orientationCallback) {
            return;
        }
        this.callback = orientationCallback;
        if (this.rotationSensor == null) {
            Log.e("Orientation", "Rotation vector sensor not available; will not provide orientation data.");
            return;
        }
        // The last argument is a sampling period in microseconds, here 16 ms between readings.
        this.sensorManager.registerListener(this, this.rotationSensor, 16000);
    }

    public void stop() {
        this.sensorManager.unregisterListener(this);
        this.callback = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (this.accuracy != accuracy) {
            this.accuracy = accuracy;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // dispatchOrientation dereferences the callback, so this null check is what keeps events
        // that arrive after stop from reaching it.
        if (this.callback == null || this.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || event.sensor != this.rotationSensor) {
            return;
        }
        dispatchOrientation(event.values);
    }

    public interface OrientationCallback {
        void onOrientationChanged(float pitch, float roll);
    }
}
