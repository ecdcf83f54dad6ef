/*
 * Turns motion-sensor readings into a cursor position on a screen of the given size and reports
 * every change to the activity through Listener.onCursorChanged. register subscribes to the
 * gyroscope, rotation-vector and gravity sensors; onSensorChanged then routes each event by mouse
 * mode. In gravity mode the filtered tilt sets an absolute position around the centre. Otherwise
 * gyro steps add relative moves, and in gyro mode rotation-vector events recentre the cursor near
 * the neutral pose. initMouseCursor must run first to capture that pose, and moveMouse keeps the
 * cursor 10 px inside every edge.
 */
package com.brarenor.uxlib;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorController implements SensorEventListener {
    public interface Listener {
        void onCursorChanged(int x, int y);
    }

    Activity mActivity;
    SensorManager mSensorManager;

    private Sensor mRotationSensor;
    private Sensor mGyroSensor;
    private Sensor mGravitySensor;

    /**
     * Chooses how moveMouse clamps: false tests the unclamped running position mRealX/mRealY
     * against the edges, true clamps the cursor itself.
     */
    boolean mIsBox;
    int mScreenWidth, mScreenHeight;
    /**
     * Rotation-vector pose captured by initMouseCursor; in gyro mode, a reading within 0.002 of it
     * on the X or Y axis recentres the cursor on that axis.
     */
    float mBaseX, mBaseY, mBaseZ;
    float mGyroBaseX, mGyroBaseY;
    float mGravityBaseX, mGravityBaseY;
    float mCurX, mCurY, mCurZ;
    /**
     * mCursorX/Y is the reported position, mOriginX/Y the centre that gravity mode offsets from,
     * and mRealX/Y the running sum of moves that the non-box edge test uses.
     */
    float mCursorX, mCursorY;
    float mOriginX, mOriginY;
    float mRealX, mRealY;
    /**
     * mRevision is the gain from sensor units to pixels, and mSensitivity the dead zone a move
     * must exceed.
     */
    float mRevision = 10f, mSensitivity = 0.5f;
    int mSensorDelay;

    /**
     * Codes for the sensorDelay constructor argument, mapped to SensorManager rates in register.
     */
    int DELAY_FASTEST = 0;
    int DELAY_GAME = 1;
    int DELAY_NORMAL = 2;
    int DELAY_UI = 3;


    /**
     * MTYPE_ROTATION still moves the cursor with gyro steps but skips the rotation-vector
     * recentring, and setMouseMode leaves its gain unchanged.
     */
    int mMouseMode = MTYPE_GYRO;

    public static final int MTYPE_GYRO = 1;
    public static final int MTYPE_GRAVITY = 2;
    public static final int MTYPE_ROTATION = 3;

    boolean mIsRegister = false;

    public SensorController(Activity activity, int width, int height, int sensorDelay) {
        setScreenSize(width, height);
        mActivity = activity;
        // The activity must implement Listener; otherwise this cast throws ClassCastException.
        mEventListener = (Listener) activity;

        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);

        mGyroSensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_GYROSCOPE);


        mGravitySensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_GRAVITY);

        mRotationSensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

            // Starts in gyro mode with gain 65 and dead zone 0.3, not the 1500 gain that
            // setMouseMode assigns to gyro mode.
            mMouseMode = MTYPE_GYRO;
            mRevision = 65;
            mSensitivity = 0.3f;

       mSensorDelay = sensorDelay;
        mIsBox = false;
    }


    /**
     * Low-pass filtered gravity, updated only in gravity mode; it starts at zero, so the filter
     * ramps up from zero.
     */
    float[] mGravity = new float[3];
    float[] mGyro = new float[3];

    public void setScreenSize(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
    }

    public void setBox(boolean isBox) {
        mIsBox = isBox;
    }
    /**
     * Takes the current readings as the neutral pose and puts the cursor at the screen centre less
     * 10 px, e.g. (530, 950) on a 1080x1920 screen, with origin and real positions starting there
     * too. Gravity's Y component becomes the X base, matching the axis swap in onSensorChanged.
     */
    public void initMouseCursor() {
        mBaseX = mCurX;
        mBaseY = mCurY;
        mBaseZ = mCurZ;

        mGravityBaseX = mGravity[1];
        mGravityBaseY = mGravity[0];

        mGyroBaseX = mGyro[1];
        mGyroBaseY = mGyro[0];

        mCursorX = mScreenWidth / 2 - 10;
        mCursorY = mScreenHeight / 2 - 10;

        mOriginX = mCursorX;
        mOriginY = mCursorY;
        mRealX = mCursorX;
        mRealY = mCursorY;
        mEventListener.onCursorChanged((int) mCursorX, (int) mCursorY);

    }

    /**
     * Only gravity and gyro modes get a new gain (100 and 1500); any other mode keeps the current
     * mRevision.
     */
    public void setMouseMode(int t) {
        mMouseMode = t;

        if (mMouseMode == MTYPE_GRAVITY) {
            mRevision = 100;
        } else if (mMouseMode == MTYPE_GYRO) {
            mRevision = 1500;
        }
    }

    public void setRevision(float r) {
        mRevision = r;
    }


    public void setSensitivity(float s) {
        mSensitivity = s;
    }


    Listener mEventListener;

    public boolean isRegister() {
        return mIsRegister;
    }

    /**
     * Calling it twice is harmless. A delay code outside 0..3 leaves the delay at
     * SENSOR_DELAY_GAME, the SensorManager code it starts with.
     */
    public void register() {
        if (!mIsRegister) {
            int delay = SensorManager.SENSOR_DELAY_GAME;
            if(mSensorDelay == DELAY_FASTEST ) delay = SensorManager.SENSOR_DELAY_FASTEST ;
            else if(mSensorDelay == DELAY_GAME ) delay = SensorManager.SENSOR_DELAY_GAME ;
            else if(mSensorDelay == DELAY_NORMAL ) delay = SensorManager.SENSOR_DELAY_NORMAL ;
            else if(mSensorDelay == DELAY_UI ) delay = SensorManager.SENSOR_DELAY_UI ;


            // Listens to all three sensors whatever the mode; onSensorChanged filters by mode and
            // sensor type.
            mSensorManager.registerListener(this, mGyroSensor,
                    delay);
            mSensorManager.registerListener(this, mRotationSensor,
                    delay);
            mSensorManager.registerListener(this, mGravitySensor,
                    delay);
            mIsRegister = true;
        }
    }

    public void unregister() {
        if (mIsRegister) {
            mSensorManager.unregisterListener(this);
            mIsRegister = false;
        }
    }

    /**
     * In gravity mode x and y are absolute positions that replace the cursor; in other modes they
     * are deltas added to it. With mIsBox false, mRealX keeps counting past an edge, so a cursor
     * pushed 50 px beyond the right edge stays pinned at width-10 until moves back bring mRealX
     * under that limit.
     */
    void moveMouse(float x, float y) {
        if (mMouseMode == MTYPE_GRAVITY) {

            mRealX = x;
            mRealY = y;
        } else {
            mRealX += x;
            mRealY += y;
        }


        if (!mIsBox) {
            if (mRealX < 10) {
                mCursorX = 10;
            } else if (mRealX > mScreenWidth - 10) {
                mCursorX = mScreenWidth - 10;
            } else {
                if (mMouseMode == MTYPE_GRAVITY) {

                    mCursorX = (x);
                } else {
                    mCursorX += x;
                }
            }

            if (mRealY < 10) {
                mCursorY = 10;
            } else if (mRealY > mScreenHeight - 10) {
                mCursorY = (mScreenHeight - 10);
            } else {
                if (mMouseMode == MTYPE_GRAVITY) {
                    mCursorY = (y);
                } else {
                    mCursorY += y;
                }
            }
        } else {


            if (mMouseMode == MTYPE_GRAVITY) {
                mCursorX = (x);
            } else {
                mCursorX += x;

            }

            if (mMouseMode == MTYPE_GRAVITY) {
                mCursorY = (y);
            } else {

                mCursorY += y;
            }

            // Box mode moves the cursor first, then clamps it to [10, width-10] and [10,
            // height-10], so it reverses as soon as motion does.
            if (mCursorX < 10) {
                mCursorX = 10;
            } else if (mCursorX > mScreenWidth - 10) {
                mCursorX = (mScreenWidth - 10);
            }

            if (mCursorY < 10) {
                mCursorY = 10;
            } else if (mCursorY > mScreenHeight - 10) {
                mCursorY = (mScreenHeight - 10);
            }
        }


        // Called after every move, even when clamping left the cursor where it was.
        mEventListener.onCursorChanged((int) mCursorX, (int) mCursorY);
    }

    /**
     * The last gyro timestamp in nanoseconds, kept whole so that dT stays exact at any uptime.
     */
    long timestamp = 0;

    public void onSensorChanged(SensorEvent event) {

        // Gravity mode uses only gravity events; gyro and rotation-vector events return at once.
        if (mMouseMode == MTYPE_GRAVITY) {

            if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {

                // alpha is calculated as t / (t + dT)
                // with t, the low-pass filter's time-constant
                // and dT, the event delivery rate

                final float alpha = 0.1f;

                // Exponential low-pass with alpha 0.1: each event moves the stored value 10% of
                // the way to the reading, e.g. 0 toward 9.8 gives 0.98.
                for (int i = 0; i < 3; i++) {
                    // gravity is calculated here
                    mGravity[i] = mGravity[i] + alpha * (event.values[i] - mGravity[i]);
                }
                // Device Y gravity drives screen X and device X drives screen Y, both measured
                // from the base captured by initMouseCursor.
                float x = (mGravity[1] - mGravityBaseX);
                float y = (mGravity[0] - mGravityBaseY);

                // Maps tilt to an absolute position around the centre: with gain 100, a change of
                // +0.5 puts the cursor 50 px to the left of mOriginX.
                x = mOriginX + (x * -mRevision);
                y = mOriginY + (y * -mRevision);

                // The move from the last position must pass the sensitivity, a dead zone for jitter.
                if (Math.abs(x - mRealX) > mSensitivity
                        || Math.abs(y - mRealY) > mSensitivity) {
                    moveMouse(x, y);
                }
                return;
            } else {

                return;
            }
        }

        // The rotation-vector pose is stored in every mode except gravity, but it only acts in
        // gyro mode.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {

            mCurX = event.values[2];
            mCurY = event.values[0];
            mCurZ = event.values[1];


            if (mMouseMode == MTYPE_GYRO) {

                boolean isCalibrate = false;
                // Within 0.002 of the base pose on an axis, the cursor snaps back to the centre on
                // that axis, resetting whatever gyro steps had accumulated there.
                if (Math.abs(mBaseX - mCurX) < 0.002) {
                    mCursorX = mScreenWidth / 2 - 10;

                    mRealX = mCursorX;
                    isCalibrate = true;
                }


                if (Math.abs(mBaseY - mCurY) < 0.002) {
                    mCursorY = mScreenHeight / 2 - 10;
                    mRealY = mCursorY;
                    isCalibrate = true;
                }

                if (isCalibrate) mEventListener.onCursorChanged((int) mCursorX, (int) mCursorY);
            }

            return;
        } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {

            // Converts nanosecond timestamps to seconds.
            final float NS2S = 1.0f / 1000000000.0f;
            // for quaternion
            float[] deltaRotationVector = new float[4];
            final float EPSILON = 0.000000001f;

            // This timestep's delta rotation to be multiplied by the current
            // rotation
            // after computing it from the gyro sample data.
            if (timestamp != 0) {
                // The first gyro event only stores its timestamp; dT is the gap to the previous
                // event, e.g. 20,000,000 ns gives 0.02 s.
                float dT = (event.timestamp - timestamp)
                        * NS2S;
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                float gyro = mSensitivity;
                // Equal timestamps would give dT 0, so the code uses 0.07 s and scales the dead
                // zone by 3.4, e.g. 0.3 becomes 1.02.
                if (dT == 0) {
                    dT = 0.07f;
                    gyro *= 3.4f;
                }

                // Calculate the angular speed of the sample
                float omegaMagnitude = (float) Math.sqrt(x * x + y * y + z
                        * z);

                // Normalize the rotation vector if it's big enough to get the
                // axis
                // (that is, EPSILON should represent your maximum allowable
                // margin of error)
                if (omegaMagnitude > EPSILON) {
                    // Dividing by the angular speed yields the unit rotation axis; below EPSILON
                    // the axis stays as it is, and the angle is near zero anyway.
                    x /= omegaMagnitude;
                    y /= omegaMagnitude;
                    z /= omegaMagnitude;
                }


                // Integrate around this axis with the angular speed by the time
                // step
                // in order to get a delta rotation from this sample over the
                // time
                // step
                float thetaOverTwo = omegaMagnitude * dT / 2.0f;
                // Builds the delta-rotation quaternion for angle omega·dT about that axis; e.g. 2
                // rad/s over 0.02 s is 0.04 rad, so sin(0.02) ≈ 0.02 scales the axis.
                float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
                float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
                deltaRotationVector[0] = sinThetaOverTwo * x;
                deltaRotationVector[1] = sinThetaOverTwo * y;
                deltaRotationVector[2] = sinThetaOverTwo * z;
                deltaRotationVector[3] = cosThetaOverTwo;


                // Move current cursor position

                x = (deltaRotationVector[0] * -mRevision);
                // Only the quaternion's x and z parts move the cursor, x negated for horizontal
                // and z for vertical, both times mRevision; with gain 1500 and 0.04 rad about the
                // device x axis, the cursor moves about 30 px left.
                y = (deltaRotationVector[2] * mRevision);


                // Writes the raw gap in nanoseconds into the static MainActivity.logString on
                // every gyro step.
                MainActivity.logString = "XY:>>::" + (event.timestamp - timestamp);

                // A step is dropped when both components are within the dead zone, yet timestamp
                // still advances below, so dropped motion is not carried into the next step.
                if (Math.abs(x) > gyro
                        || Math.abs(y) > gyro) {

                    moveMouse(x, y);
                }

            }
            timestamp = event.timestamp;

        }


    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

}
