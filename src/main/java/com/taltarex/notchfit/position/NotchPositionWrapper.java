package com.taltarex.notchfit.position;

import android.app.Activity;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.taltarex.notchfit.args.NotchPosition;

/**
 * A wrapper for dispatching notch position after screen orientation changed.
 */
public class NotchPositionWrapper {

    /**
     * The last detected screen orientation angle, -1 until it is first resolved.
     */
    public int orientation = -1;

    /**
     * The last known display rotation angle.
     */
    public int displayAngle = -1;

    /**
     * Whether is listening screen orientation changed, and it will dispatch notch
     * position when listening.
     */
    public boolean listening = false;

    /**
     * Return the display's rotation angle in degrees: 0, 90, 180 or 270.
     *
     * @param activity The current activity.
     * @return the display's rotation angle.
     */
    public final int getRotationAngle(Activity activity) {
        // ROTATION_0 and any unrecognised rotation value both map to 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: {
                return 90;
            }
            case Surface.ROTATION_180: {
                return 180;
            }
            case Surface.ROTATION_270: {
                return 270;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Dispatch notch position according to the screen orientation angle.
     * Any other angle is not dispatched.
     *
     * |---------------------------------------------
     * |orientation angle | notch position           |
     * |---------------------------------------------
     * |      0           | TOP                      |
     * |      90          | LEFT                     |
     * |      270         | RIGHT                    |
     * |---------------------------------------------
     *
     * @param orientation The screen orientation angle.
     * @param listener The notch position change listener.
     */
    public final void dispatchPosition(int orientation, OnPositionListener listener) {
        NotchPosition position;
        switch (orientation) {
            case 0: {
                position = NotchPosition.TOP;
                break;
            }
            case 90: {
                position = NotchPosition.LEFT;
                break;
            }
            case 270: {
                position = NotchPosition.RIGHT;
                break;
            }
            default: {
                // 180 (upside down) and any other angle give no callback, so the listener keeps
                // the last position it received.
                return;
            }
        }
        listener.onPosition(position);
    }

    /**
     * Start listening for screen orientation changed.
     *
     * @param activity The current activity.
     * @param listener The notch position change listener.
     */
    public void listen(Activity activity, OnPositionListener listener) {
        final Activity hostActivity = activity;
        // This listener is owned by this call. It is disabled only when the host activity is
        // destroyed, so each call to listen adds another sensor listener.
        final OrientationEventListener orientationListener = new OrientationEventListener(hostActivity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The sensor angle is 0-359, or ORIENTATION_UNKNOWN when the device lies flat. It
                // turns the other way from the display rotation, so the rounding below maps 44 to
                // 0, 45 to 270, 314 to 90, and both 315 and 359 to 0 through % 360.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                //round the sensor orientation to the nearest multiple of 90, as a display rotation
                orientation = (360 - ((orientation + 45) / 90) * 90) % 360;
                int rotationAngle = getRotationAngle(hostActivity);
                //avoid repeated callback
                if (orientation == NotchPositionWrapper.this.orientation
                        || rotationAngle == displayAngle) {
                    return;
                }
                // This point is reached only when both the rounded sensor angle and the display
                // rotation changed. A rounded 180 is still stored, but dispatchPosition ignores
                // it.
                NotchPositionWrapper.this.orientation = orientation;
                NotchPositionWrapper.this.displayAngle = rotationAngle;
                if (listener != null && listening) {
                    dispatchPosition(NotchPositionWrapper.this.orientation, listener);
                }
            }
        };
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        // The first call seeds both fields from the display rotation, so a first sensor event at
        // the same angle is swallowed as a repeat.
        if (orientation == -1) {
            orientation = getRotationAngle(hostActivity);
            displayAngle = orientation;
        }
        // The starting position is delivered once here. Sensor events dispatch only after
        // listening becomes true.
        dispatchPosition(orientation, listener);
        listening = true;
        hostActivity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // Lifecycle callbacks are application-wide, so destruction of any other activity
                // is ignored.
                if (hostActivity != activity) {
                    return;
                }
                orientationListener.disable();
                hostActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        });
    }

    /**
     * Listener for the notch position change.
     */
    public interface OnPositionListener {

        /**
         * The callback of notch position when screen orientation changed.
         *
         * @param position the notch position.
         */
        void onPosition(NotchPosition position);
    }
}
