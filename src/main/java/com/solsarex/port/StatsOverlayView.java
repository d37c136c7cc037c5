package com.solsarex.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.gartetra.port.ui.XvMonitor;

/**
 * FPS monitor; the most recently created instance is kept in {@link #current}.
 */
public class StatsOverlayView extends XvMonitor {

    static StatsOverlayView current;

    public StatsOverlayView(Context context, SharedPreferences prefs) {
        super(context);
        current = this;
        // Defaults the monitor to enabled only when no value is stored yet.
        if (!prefs().contains("enabled")) prefs().edit().putBoolean("enabled", true).apply();
        // An app's switch-off is kept with the setting, so it outlives the process.
        offByApp = prefs().getBoolean("off_by_app", false);
    }

    private boolean offByApp;

    public void setValues(float[] overlay) {
        // A null array switches the monitor off and records that the app did it, unless the user
        // had already switched it off.
        if (overlay == null) {
            offByApp = offByApp || prefs().getBoolean("enabled", false);
            fps = -1f;
            prefs().edit().putBoolean("enabled", false).putBoolean("off_by_app", offByApp).apply();
            apply();
            return;
        }
        // Re-enables only when the app switched it off, leaving a user's own off setting alone.
        if (offByApp) {
            offByApp = false;
            prefs().edit().putBoolean("enabled", true).remove("off_by_app").apply();
            apply();
        }
        if (overlay.length > 0) fps = overlay[0];
    }

    public int preferredWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public int preferredHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public void restorePosition() {
    }

    /**
     * Ignored, so the monitor keeps its position.
     */
    @Override
    public void setX(float x) {
    }

    @Override
    public void setY(float y) {
    }
}
