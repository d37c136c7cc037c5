/*
 * Checks the controller-mapping screen. Tapping a tile selects an action, and the next gamepad or
 * d-pad key sent through dispatchKeyEvent assigns that key's source to it in the "naruto"
 * preferences. When another action already held that source, the two swap. Controller 2 stores its
 * map under pad2_ keys, apart from controller 1's pad_ keys.
 */
package com.elvalix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import com.solsarex.port.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The controller map: a gamepad key assigns the selected action, one source per action. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class BsfControleTest {

    /**
     * A key-down stamped with the current uptime, with no repeat, meta state, scan code or flags,
     * device id 1 and the given input source.
     */
    private static KeyEvent key(int code, int source) {
        long t = SystemClock.uptimeMillis();
        return new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, 0, 1, 0, 0, source);
    }

    /** Taps the tile whose label is given, which makes it wait for a press. */
    private static void select(BsfControleActivity a, String label) {
        ((View) Fixtures.find(a.getWindow().getDecorView(), label).getParent()).performClick();
    }

    @Test
    public void gamepadKeyAssignsTheSelectedActionAndSwaps() {
        SharedPreferences naruto = RuntimeEnvironment.getApplication()
                .getSharedPreferences("naruto", Context.MODE_PRIVATE);
        BsfControleActivity a = Robolectric.setupActivity(BsfControleActivity.class);

        select(a, "A  ·  ✕");
        // A true return shows the screen consumed the key; B's source is stored for A as east.
        assertTrue(a.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_B, InputDevice.SOURCE_GAMEPAD)));
        assertEquals("east", naruto.getString("pad_a", null));
        assertEquals("south", naruto.getString("pad_b", null)); // B takes A's old source

        // Controller 2 keeps its own map.
        Fixtures.find(a.getWindow().getDecorView(), BsfIdioma.t("CONTROLE 2")).performClick();
        select(a, "START");
        a.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_UP, InputDevice.SOURCE_DPAD));
        assertEquals("dpup", naruto.getString("pad2_start", null));
        // START took d-pad up, so up takes START's old source; the controller 1 entries read next
        // stay as they were.
        assertEquals("start", naruto.getString("pad2_up", null));
        assertEquals("east", naruto.getString("pad_a", null));
        assertEquals("start", naruto.getString("pad_start", null));
    }
}
