/*
 * Transparent overlay that draws nothing, takes no clicks or focus, and returns false from
 * dispatchTouchEvent so touches reach the views under it. Screen declares the stretch and stats
 * toggles a host exposes, and KEY_TOUCH_WITH_CONTROLLER names a preference key.
 */
package com.solsarex.port;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Inert overlay: draws nothing and lets every touch pass through.
 */
final class ShadowPanel extends FrameLayout {

    interface Screen {
        boolean isStretched();

        void setStretched(boolean value);

        boolean isStatsShown();

        void setStatsShown(boolean value);
    }

    static final String KEY_TOUCH_WITH_CONTROLLER = "touch_with_controller";

    ShadowPanel(final Activity activity, Runnable goToInput, Runnable back, final Screen screen, final SharedPreferences prefs) {
        super(activity);
        setWillNotDraw(true);
        setClickable(false);
        setFocusable(false);
    }

    void wake() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }
}
