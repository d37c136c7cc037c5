/*
 * Builds the game screen over a fixture folder and checks two things it decides on start or on
 * input. The first is whether the touch pad stays shown once a gamepad is used; the second is the
 * size of the game's SurfaceView for a saved render aspect. start() may be called more than once
 * in a test, and each call builds a new activity and repoints game and pad at it. Preferences and
 * the input devices registered through the shadow InputManager carry over between those calls.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The game screen: the pad giving way to a gamepad, the picture's size. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class NarutoActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private SharedPreferences naruto;
    private NarutoActivity game;
    private TouchControlsView pad;

    @Before
    public void access() {
        Fixtures.grantFileAccess();
        // Tests write the game screen's settings here before calling start().
        naruto = ctx.getSharedPreferences("naruto", Context.MODE_PRIVATE);
    }

    private void start() throws Exception {
        Intent intent = new Intent(ctx, NarutoActivity.class)
                .putExtra("gameDirectory", Fixtures.gameDir(ctx.getCacheDir()).getPath());
        game = Robolectric.buildActivity(NarutoActivity.class, intent).setup().get();
        // Lets the screen run what it posted in its first 100 ms before the pad is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The pad is the first TouchControlsView in the window.
        pad = Fixtures.find(game.getWindow().getDecorView(), TouchControlsView.class);
    }

    private View find(String text) {
        return Fixtures.find(game.getWindow().getDecorView(), text);
    }

    /** A key from the device, as the game screen receives it. */
    private void keyFrom(InputDevice device) {
        long now = SystemClock.uptimeMillis();
        // A press of the gamepad A button, tagged with the device's id and the gamepad source.
        KeyEvent key = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A,
                0, 0, device.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD);
        // Robolectric answers getDevice() from the shadow, not from the device id.
        shadowOf(key).setDevice(device);
        game.dispatchKeyEvent(key);
    }

    private InputDevice connect(int id, boolean external) {
        // The device reports gamepad and joystick sources; only the external flag differs between
        // the devices the test connects.
        InputDevice d = new InputDevice.Builder().setId(id).setName("pad " + id).setExternal(external)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(ctx.getSystemService(InputManager.class)).addInputDevice(d);
        return d;
    }

    @Test
    public void externalGamepadHidesThePadUnlessTouchIsKept() throws Exception {
        start();
        // The pad is put in editing mode so the test can see a gamepad end it.
        pad.setEditing(true);
        keyFrom(connect(3, false));
        // A gamepad that is not external leaves the pad shown.
        assertEquals(View.VISIBLE, pad.getVisibility());

        keyFrom(connect(7, true));
        // A key from an external gamepad hides the pad, ends editing and hides the row that holds
        // Concluir.
        assertEquals(View.GONE, pad.getVisibility());
        assertFalse(pad.isEditing());
        assertEquals(View.GONE, ((View) find("Concluir").getParent().getParent()).getVisibility());

        // With touch kept on, the gamepad already connected at start leaves the pad shown.
        naruto.edit().putBoolean("touch_with_controller", true).apply();
        // Device 7 is still registered, so the new screen finds it already connected at start.
        start();
        assertEquals(View.VISIBLE, pad.getVisibility());
    }

    private ViewGroup.LayoutParams picture() {
        return Fixtures.find(game.getWindow().getDecorView(), SurfaceView.class).getLayoutParams();
    }

    @Test
    public void pictureKeepsItsAspectOrFillsWhenStretched() throws Exception {
        // 800x360 screen: 16:9 leaves bars at the sides, 3:1 bars above and below.
        naruto.edit().putFloat("render_aspect", 16f / 9f).apply();
        start();
        // At 16:9 the height fills the 360 px screen and the width is 360 × 16 / 9 = 640.
        assertEquals(640, picture().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, picture().height);

        naruto.edit().putFloat("render_aspect", 3f).apply();
        start();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, picture().width);
        // At 3:1 the width fills the 800 px screen and the height is 800 / 3 = 266.67; 267 is
        // expected, so the value is rounded rather than truncated.
        assertEquals(267, picture().height);

        // With menu_screen_v3 set to 1, the picture fills in both directions even though the 3:1
        // aspect is still saved.
        naruto.edit().putInt("menu_screen_v3", 1).apply();
        start();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, picture().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, picture().height);
    }
}
