/*
 * Turns the raw device angle from OrientationEventListener into one of four screen orientations
 * and calls the listener only when that orientation changes. The orientation field remembers the
 * last one reported; it starts null, so the first known angle always triggers a callback.
 * Callbacks need the inherited enable() to have been called.
 */
package np.com.softwel.bridge_site_monitoring;

import android.content.Context;
import android.util.Log;
import android.view.OrientationEventListener;

public class OrientationManager extends OrientationEventListener {

    public ScreenOrientation orientation;

    private OrientationListener listener;

    public enum ScreenOrientation {
        REVERSED_LANDSCAPE, LANDSCAPE, PORTRAIT, REVERSED_PORTRAIT
    }

    public interface OrientationListener {
        public void onOrientation(ScreenOrientation orientation);
    }

    public OrientationManager(Context context, int rate, OrientationListener listener) {
        super(context, rate);
        setListener(listener);
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int angle) {
        if (angle == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        ScreenOrientation screenOrientation;
        // Ranges are checked in order, so shared bounds go to the first match: 140 is
        // REVERSED_LANDSCAPE, 220 is REVERSED_PORTRAIT, 300 is LANDSCAPE, and 0 to 59 or 301 to
        // 359 are PORTRAIT.
        if (angle >= 60 && angle <= 140)
            screenOrientation = ScreenOrientation.REVERSED_LANDSCAPE;
        else if (angle >= 140 && angle <= 220)
            screenOrientation = ScreenOrientation.REVERSED_PORTRAIT;
        else if (angle >= 220 && angle <= 300)
            screenOrientation = ScreenOrientation.LANDSCAPE;
        else
            screenOrientation = ScreenOrientation.PORTRAIT;

        Log.i("OrientationNew", screenOrientation.toString());
        if (screenOrientation != orientation) {

            orientation = screenOrientation;
            if (listener != null) {
                listener.onOrientation(orientation);
            }
        }
    }
}
