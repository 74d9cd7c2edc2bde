/*
 * Turns device sensor readings into two gesture callbacks: a shake, found from changes in the
 * accelerometer, and a flip, found from orientation angles. The constructor stores the context and
 * the wanted actions, then calls resume. Resume gets the SensorManager and registers only the
 * listeners for the enabled actions. Pause unregisters both listeners and clears the manager, so a
 * later resume registers them again. Each listener keeps its timing or angle state in this
 * object's fields and calls the set OnShakeListener or OnFlipListener, skipping the call when none
 * is set.
 */
package com.melbeto.reminder.domain;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.melbeto.log.MyLog;

import java.util.EnumSet;

public class SensorsHelper {

    public enum ControlAction {
        Shake,
        Flip
    }

    /**
     * Non-null once resume has obtained a manager, and null again after pause, so it also marks
     * whether listeners are registered.
     */
    private SensorManager mSensorMgr;

    /**
     * Sensor sensitivity
     */
    private static final int SHAKE_COUNT = 3;
    /**
     * Times are milliseconds from System.currentTimeMillis. SHAKE_DURATION is the smallest gap
     * between two reported shakes, and SHAKE_TIMEOUT is the longest gap between strong readings
     * before the chain restarts.
     */
    private static final int SHAKE_DURATION = 1000;
    private static final int SHAKE_TIMEOUT = 500;
    /**
     * FORCE_THRESHOLD is compared with the scaled speed computed in the accelerometer listener.
     * Samples closer together than TIME_THRESHOLD are skipped entirely.
     */
    private static final int FORCE_THRESHOLD = 1000;
    private static final int TIME_THRESHOLD = 100;

    private Context mContext;
    private EnumSet<ControlAction> mControlActions;

    private long mLastTime;
    /**
     * The first evaluated sample is compared against a sum of -3. Because mLastTime starts at 0,
     * its diffTime is huge, so its speed stays far below the threshold.
     */
    private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;
    private long mLastShake;
    private long mLastForce;
    private int mShakeCount = 0;

    private OnShakeListener mShakeListener;
    private OnFlipListener  mFlipListener;


    /**
     * Set while the device lies roughly flat and cleared when a flip fires, so each flip needs a
     * return to flat first.
     */
    private boolean mReadyToFlip = false;

    public interface OnShakeListener {
        void onShake();
    }

    public interface OnFlipListener {
        void onFlip();
    }

    public SensorsHelper(Context context, EnumSet<ControlAction> controlActions) {
        mContext = context;
        mControlActions = controlActions;
        // Sensors start here, so a gesture detected before a listener is set resets its state
        // without a callback.
        resume();
    }

    public void setOnShakeListener(OnShakeListener lis) {
        mShakeListener = lis;
    }

    public void setOnFlipListener(OnFlipListener lis) {
        mFlipListener = lis;
    }

    public void resume() {
        // Makes repeated resume calls do nothing until pause clears the manager.
        if (mSensorMgr != null) {
            return;
        }

        // nothing to do if neither shake nor flip controls are on
        if (!mControlActions.contains(ControlAction.Shake) &&
                !mControlActions.contains(ControlAction.Flip)) {
            return;
        }

        mSensorMgr = (SensorManager) mContext.
                getSystemService(Context.SENSOR_SERVICE);
        if (mSensorMgr == null) {
            return;
        }

        // if shake controls is on
        // reigster for listening accelerometer sensor
        if (mControlActions.contains(ControlAction.Shake)) {
            // registerListener returns false when it fails, for example when there is no default
            // accelerometer.
            if (!mSensorMgr.registerListener(mAccSensorEventListener,
                    mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL)) {
                MyLog.appendLogApp(MyLog.Type.INFORMATION, "Acc sensor unsupported");
                mSensorMgr.unregisterListener(mAccSensorEventListener,
                        mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
            }
        }

        // if flip controls is on
        // reigster for listening orients sensor
        // to monitor when device turned upside down
        if (mControlActions.contains(ControlAction.Flip)) {
            if (!mSensorMgr.registerListener(mOrientSensorEventListener,
                    mSensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_NORMAL)) {
                MyLog.appendLogApp(MyLog.Type.INFORMATION, "Orient sensor unsupported");
                mSensorMgr.unregisterListener(mOrientSensorEventListener,
                        mSensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION));
            }
        }
    }

    public void pause() {
        if (mSensorMgr != null) {
            mSensorMgr.unregisterListener(mAccSensorEventListener,
                    mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));

            mSensorMgr.unregisterListener(mOrientSensorEventListener,
                    mSensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION));
            // Clearing the manager lets the next resume register again.
            mSensorMgr = null;
        }
    }

    /*
     * Monitor accelerometer to shake
     */
    private SensorEventListener mAccSensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        public void onSensorChanged(SensorEvent event) {
            // if sensor unknown or not acc sensor then return
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
                return;
            }

            long curTime = System.currentTimeMillis();

            // if too much time from last force
            // then reset shake counter
            if ((curTime - mLastForce) > SHAKE_TIMEOUT) {
                mShakeCount = 0;
            }

            // calculating force
            if ((curTime - mLastTime) > TIME_THRESHOLD) {
                long diffTime = (curTime - mLastTime);
                // Example: the axis sum rises from 9.8 to 30.0 over 200 ms, giving 20.2 / 200 *
                // 10000 = 1010, which is above 1000. A rise to only 12.0 gives 110.
                float speed = Math.abs(event.values[0] + event.values[1] + event.values[2]
                        - mLastX - mLastY - mLastZ) / diffTime * 10000;

                // threshold exceeded
                if (speed > FORCE_THRESHOLD) {
                    // if enough shakes in chain
                    // and it is not to soon
                    if ((++mShakeCount >= SHAKE_COUNT) && (curTime - mLastShake > SHAKE_DURATION)) {
                        mLastShake = curTime;
                        mShakeCount = 0;
                        if (mShakeListener != null) {
                            mShakeListener.onShake();
                        }
                    }
                    mLastForce = curTime;
                }

                // remember last values
                mLastTime = curTime;
                mLastX = event.values[0];
                mLastY = event.values[1];
                mLastZ = event.values[2];
            }
        }
    };

    /**
     * Monitor orientation of sensor
     * to detect when upside down
     */
    private SensorEventListener mOrientSensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        public void onSensorChanged(SensorEvent event) {
            // if sensor unknown or not orient sensor then return
            if (event.sensor.getType() != Sensor.TYPE_ORIENTATION) {
                return;
            }

            // For TYPE_ORIENTATION, values[1] is pitch and values[2] is roll, both in degrees.
            // Both under 20 means the device is about flat.
            if ((Math.abs(event.values[1]) < 20.0) &&
                (Math.abs(event.values[2]) < 20.0)) {
                mReadyToFlip = true;
            }

            // Example: it is armed at pitch 5 and roll 3, then pitch -170 with roll 10 fires once.
            // It fires again only after the device returns flat.
            if (mReadyToFlip && (Math.abs(event.values[1]) > 160.0) &&
                    (Math.abs(event.values[2]) < 20.0)) {
                mReadyToFlip = false;
                if (mFlipListener != null) {
                    mFlipListener.onFlip();
                }
            }
        }
    };


}
