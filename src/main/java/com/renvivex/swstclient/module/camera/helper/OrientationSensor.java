/*
 * Turns accelerometer readings into a debounced screen orientation and reports it to registered
 * listeners. Each accelerometer sample updates the gravity fields and runs evaluateOrientation,
 * which gets a value from 1 to 4 from computeOrientation. A change is reported only after the same
 * new value is seen on two samples in a row and no other value interrupts it for 200 ms; the
 * main-looper handler then commits it. resume and pause register and unregister the sensor
 * listener, guarded by the listening flag, and do nothing when there is no accelerometer.
 */
package com.renvivex.swstclient.module.camera.helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

public class OrientationSensor {

    private SensorManager sensorManager = null;
    private Sensor sensor = null;

    /**
     * Latest x and y acceleration; the z value is kept in lastZ.
     */
    private float gravityX = 1.0f;
    private float gravityY = 1.0f;
    private int naturalOrientation;
    private boolean hasFirstReading;
    private float lastZ;
    /**
     * Last committed orientation; 0 until the first change is committed.
     */
    private int reportedOrientation = 0;
    /**
     * Value waiting out the debounce, or -1 when none.
     */
    private int candidateOrientation = -1;
    /**
     * True while a delayed commit message is queued.
     */
    private boolean rotationPending;
    private boolean listening;

    private static final float RAD_TO_DEG = 57.29578F;
    private static final int DEBOUNCE_MS = 200;
    private static final int QUARTER_TURN = 90;
    private static final int HALF_TURN = 180;
    private static final int FULL_TURN = 360;
    private static final int HALF_QUARTER_ANGLE = 45;

    /**
     * Commits the candidate on the main looper when the delayed message arrives;
     * evaluateOrientation removes that message whenever the candidate changes or the reading
     * returns to the committed value.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 276) {
                return ;
            }
            reportedOrientation = candidateOrientation;
            notifyListeners(candidateOrientation);
            candidateOrientation = -1;
        }
    };

    public interface OrientationListener {
        void onOrientationChanged(int orientation);
    }

    private CopyOnWriteArrayList<OrientationListener> listeners;

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                return ;
            }
            handleSensorEvent(event);
        }
    };

    public OrientationSensor(Context context, int naturalOrientation) {
        this.sensorManager = (SensorManager) context.getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.naturalOrientation = naturalOrientation;
        listeners = new CopyOnWriteArrayList<>();
    }

    private void notifyListeners(int orientation) {
        for (OrientationListener listener : listeners) {
            listener.onOrientationChanged(orientation);
        }
    }

    /**
     * The tilt is used only when the horizontal part of gravity is at least half the vertical part
     * (4·(x²+y²) ≥ z²); with the device lying flat, the last reported orientation is kept as the
     * starting result. atan2 gives the angle in the screen plane, which is then wrapped into 0 to
     * 359 degrees.
     */
    private int computeOrientation() {
        float vx = -gravityX;
        float vy = -gravityY;
        float vz = -lastZ;
        int result = reportedOrientation;
        if ((vx * vx + vy * vy) * 4.0f >= vz * vz) {
            int degree = HALF_TURN - Math.round((float) Math.atan2(-vy, vx) * RAD_TO_DEG);
            while (degree >= FULL_TURN) {
                degree -= FULL_TURN;
            }
            while (degree < 0) {
                degree += FULL_TURN;
            }
            // Shifting by 45 degrees centres each quarter turn on its axis, e.g. 350 + 45 = 395
            // reaches 360 and maps to 0 (as does 315 + 45), while 100 + 45 = 145 gives 1.
            degree += HALF_QUARTER_ANGLE;
            result = degree < FULL_TURN ? degree / QUARTER_TURN : 0;
            // For natural orientation 0 the quarter index shifts back by one, wrapping 0 to 3.
            if (naturalOrientation == 0 && --result < 0) {
                result = 3;
            }
        }
        return normalizeOrientation(result);
    }

    /**
     * Maps quarter index 0 to 1 and 1 to 4 and leaves 2 and 3, so results run from 1 to 4; for
     * example, index 1 with natural orientation 0 becomes 0 and then 1.
     */
    private int normalizeOrientation(int rotation) {
        if (rotation != 0) {
            if (rotation == 1) {
                rotation = 4;
            }
        } else {
            rotation = 1;
        }
        return rotation;
    }

    /**
     * The first sample is evaluated through a post to the main looper; later ones are evaluated
     * directly inside the sensor callback.
     */
    private void handleSensorEvent(SensorEvent event) {
        float gx = event.values[0];
        float gy = event.values[1];
        float gz = event.values[2];
        boolean isFirstSample = !hasFirstReading;
        if (!hasFirstReading) {
            lastZ = gz;
            hasFirstReading = true;
        }
        gravityX = gx;
        gravityY = gy;
        lastZ = gz;
        if (isFirstSample) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    evaluateOrientation();
                }
            });
        } else {
            evaluateOrientation();
        }
    }

    /**
     * Two-step debounce: a new value first becomes the candidate, and seeing it again queues the
     * commit 200 ms later, which further equal readings leave queued. A reading equal to the
     * committed value, or a different new value, cancels the message. For example, with 1
     * committed, readings 2, 2, 3 leave 3 as the candidate with nothing queued.
     */
    private void evaluateOrientation() {
        int computed = computeOrientation();
        if (computed == reportedOrientation) {
            handler.removeMessages(276);
            rotationPending = false;
            candidateOrientation = -1;
        } else if (candidateOrientation == computed) {
            if (!rotationPending) {
                handler.sendEmptyMessageDelayed(276, DEBOUNCE_MS);
                rotationPending = true;
            }
        } else {
            handler.removeMessages(276);
            candidateOrientation = computed;
            rotationPending = false;
        }
    }

    /**
     * Null and duplicate listeners are ignored; the copy-on-write list lets listeners be added or
     * removed while a notification loop runs.
     */
    public void addListener(OrientationListener listener) {
        if (null == listener) {
            return;
        }
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public boolean isAvailable() {
        return sensor != null;
    }

    public void release() {
        sensorManager.unregisterListener(sensorListener);
    }

    public void pause() {
        if (sensor == null) {
            return;
        }
        if (listening) {
            sensorManager.unregisterListener(sensorListener);
            listening = false;
        }
    }

    /**
     * SENSOR_DELAY_UI sets the sampling rate; the listening flag stops repeated resume calls from
     * registering twice.
     */
    public void resume() {
        if (sensor == null) {
            return;
        }
        if (!listening) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
            listening = true;
        }
    }

    public void removeListener(OrientationListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
}
