package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartetra.port.gamepad.PadSettings;
import com.gartetra.port.gamepad.VirtualPadViewTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The game screen: its pad editor panel, the pad giving way to a gamepad, the picture's size. */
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
        naruto = ctx.getSharedPreferences("naruto", Context.MODE_PRIVATE);
    }

    private void start() throws Exception {
        Intent intent = new Intent(ctx, NarutoActivity.class)
                .putExtra("gameDirectory", Fixtures.gameDir(ctx.getCacheDir()).getPath());
        game = Robolectric.buildActivity(NarutoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        pad = Fixtures.find(game.getWindow().getDecorView(), TouchControlsView.class);
    }

    private View find(String text) {
        return Fixtures.find(game.getWindow().getDecorView(), text);
    }

    private void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Slides a seek bar to progress with a finger, as a player does. */
    private void slide(SeekBar bar, int progress) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * progress / (float) bar.getMax();
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        assertEquals(progress, bar.getProgress());
    }

    @Test
    public void editorPanelActsOnThePad() throws Exception {
        start();
        pad.setEditing(true); // what the overlay's edit button runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView hide = (TextView) find("Ocultar");
        ViewGroup panel = (ViewGroup) hide.getParent().getParent();
        assertEquals(View.VISIBLE, panel.getVisibility());
        SeekBar size = (SeekBar) panel.getChildAt(3), opacity = (SeekBar) panel.getChildAt(5);
        assertFalse(hide.isEnabled());

        // Nothing selected: the size bar sizes the whole pad; the opacity bar sets the opacity.
        slide(size, 100);
        slide(opacity, 35);
        assertEquals(1.5f, PadSettings.get(ctx).scale(), 1e-4f);
        assertEquals(0.5f, PadSettings.get(ctx).opacity(), 1e-4f);

        // A touched button gets the size bar and Ocultar to itself.
        float[] a = VirtualPadViewTest.centre(pad, 3);
        touch(pad, MotionEvent.ACTION_DOWN, a[0], a[1]);
        touch(pad, MotionEvent.ACTION_UP, a[0], a[1]);
        assertTrue(hide.isEnabled());
        assertEquals(50, size.getProgress());
        slide(size, 150);
        hide.performClick();
        PadSettings s = PadSettings.get(ctx);
        assertEquals(2f, s.controlScale(3), 1e-4f);
        assertEquals(1.5f, s.scale(), 1e-4f);
        assertTrue(s.controlOff(3));
        assertEquals("Mostrar", hide.getText().toString());

        find("Restaurar padr\u00e3o").performClick();
        s = PadSettings.get(ctx);
        assertEquals(1f, s.controlScale(3), 1e-4f);
        assertEquals(0.77f, s.scale(), 1e-4f);
        assertEquals(0.26f, s.opacity(), 1e-4f);
        assertEquals(11, opacity.getProgress());

        find("Concluir").performClick();
        assertFalse(pad.isEditing());
        assertEquals(View.GONE, panel.getVisibility());
        String export = new String(Files.readAllBytes(
                new File(ctx.getExternalFilesDir(null), "pad_settings.txt").toPath()));
        assertTrue(export, export.contains("pad_settings\toff_3\tb\ttrue\n"));
    }

    /** A key from the device, as the game screen receives it. */
    private void keyFrom(InputDevice device) {
        long now = SystemClock.uptimeMillis();
        KeyEvent key = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A,
                0, 0, device.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD);
        // Robolectric answers getDevice() from the shadow, not from the device id.
        shadowOf(key).setDevice(device);
        game.dispatchKeyEvent(key);
    }

    private InputDevice connect(int id, boolean external) {
        InputDevice d = new InputDevice.Builder().setId(id).setName("pad " + id).setExternal(external)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(ctx.getSystemService(InputManager.class)).addInputDevice(d);
        return d;
    }

    @Test
    public void externalGamepadHidesThePadUnlessTouchIsKept() throws Exception {
        start();
        pad.setEditing(true);
        keyFrom(connect(3, false));
        assertEquals(View.VISIBLE, pad.getVisibility());

        keyFrom(connect(7, true));
        assertEquals(View.GONE, pad.getVisibility());
        assertFalse(pad.isEditing());
        assertEquals(View.GONE, ((View) find("Concluir").getParent().getParent()).getVisibility());

        // With touch kept on, the gamepad already connected at start leaves the pad shown.
        naruto.edit().putBoolean("touch_with_controller", true).apply();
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
        assertEquals(640, picture().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, picture().height);

        naruto.edit().putFloat("render_aspect", 3f).apply();
        start();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, picture().width);
        assertEquals(267, picture().height);

        naruto.edit().putInt("menu_screen_v3", 1).apply();
        start();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, picture().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, picture().height);
    }
}
