/*
 * Boots the game screen from a small fixture game folder, opens the in-game menu by tapping the
 * pad's gear, and checks that the menu's monitor and controls tabs change the monitor card and the
 * pad settings. Menu views are reached by their visible text, and click, toggle and slide walk
 * from a label to its row or slider. The monitor is measured by card(), which renders it offscreen
 * and boxes its non-transparent pixels. Each step that changes the UI is followed by idling the
 * main looper, so work posted by the tap runs before the next check. Settings live in shared
 * preferences, so a second game screen built within the same test sees what the first one saved.
 */
package com.gartetra.port.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvalix.home.BsfIdioma;
import com.gartetra.port.gamepad.PadSettings;
import com.gartetra.port.gamepad.VirtualPadView;
import com.solsarex.port.Fixtures;
import com.solsarex.port.NarutoActivity;
import com.solsarex.port.StatsOverlayView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The in-game menu from the pad's gear on the game screen, and the performance monitor it drives. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XvMenuTest {

    /**
     * Preferences read through this context are the same ones the activities built here write.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Built fresh before each test and reused by every game() call, so one test can open several
     * game screens on the same folder.
     */
    private Intent play;

    @Before
    public void readyGame() throws Exception {
        // Must run before any activity is built from play, since it sets up storage, the file
        // permission and the native library folder the game screen looks in.
        Fixtures.grantFileAccess();
        play = new Intent(ctx, NarutoActivity.class)
                .putExtra("gameDirectory", Fixtures.gameDir(ctx.getCacheDir()).getAbsolutePath());
    }

    /**
     * Moves the main looper's clock forward by ms and runs the tasks that fall due in that window,
     * so delayed posts take effect before the next check.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Activity game() {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out; the 100 ms idle then runs what those steps posted.
        Activity a = Robolectric.buildActivity(NarutoActivity.class, play).setup().get();
        idle(100);
        return a;
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * The first StatsOverlayView in the window, which the tests treat as the monitor; null if the
     * screen has none.
     */
    private static XvMonitor monitor(Activity a) {
        return Fixtures.find(root(a), StatsOverlayView.class);
    }

    /** Taps the pad's gear through the window, so the touch crosses the monitor above the pad. */
    private static XvMenu openMenu(Activity a) {
        VirtualPadView pad = Fixtures.find(root(a), VirtualPadView.class);
        int w = pad.getWidth(), h = pad.getHeight();
        // The pad's size unit is the short side, capped at half the long side, times the saved pad
        // scale. For an 800x360 pad at scale 1 it is min(360, 400) = 360, which puts the tap 400 +
        // 50.4 = 450.4 across and 14.4 + 18 = 32.4 down from the pad's corner.
        float unit = Math.min(Math.min(w, h), Math.max(w, h) / 2f) * PadSettings.get(a).scale();
        int[] at = new int[2];
        // Window coordinates are needed because the events go to the decor view, not to the pad.
        pad.getLocationInWindow(at);
        // The gear sits one step right of the middle, Back being in the middle.
        float x = at[0] + w / 2f + unit * 0.05f * 2.8f, y = at[1] + Math.min(w, h) * 0.04f + unit * 0.05f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, with no move between them, make a tap.
        root(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
        XvMenu menu = Fixtures.find(root(a), XvMenu.class);
        assertTrue(menu != null && menu.isOpen());
        return menu;
    }

    /**
     * Clicks the view whose text equals BsfIdioma.t(source); if there is none, find returns null
     * and the call throws NullPointerException, failing the test.
     */
    private static void click(View menu, String source) {
        Fixtures.find(menu, BsfIdioma.t(source)).performClick();
        idle(500);
    }

    /** Taps a toggle row by its title. */
    private static void toggle(View menu, String title) {
        ((View) Fixtures.find(menu, title).getParent().getParent()).performClick();
        idle(100);
    }

    /** The slider under its label; returns the value it showed before. */
    private static String slide(View menu, String source, int min, int value) {
        // The label's parent row holds the current value text as its second child, and the slider
        // is the second child of that row's parent.
        TextView label = (TextView) Fixtures.find(menu, BsfIdioma.t(source));
        LinearLayout head = (LinearLayout) label.getParent();
        String before = ((TextView) head.getChildAt(1)).getText().toString();
        ((SeekBar) ((LinearLayout) head.getParent()).getChildAt(1)).setProgress(value - min);
        idle(100);
        return before;
    }

    /** The monitor's card as drawn: the box of its painted pixels, or null when nothing shows. */
    private static Rect card(XvMonitor m) {
        // A monitor that is not VISIBLE counts as showing nothing.
        if (m.getVisibility() != View.VISIBLE) return null;
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        m.draw(new Canvas(b));
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        Rect r = null;
        for (int i = 0; i < px.length; i++) {
            // The top byte of an ARGB pixel is its alpha, so fully transparent pixels are skipped
            // as background.
            if (px[i] >>> 24 == 0) continue;
            // Row-major index: in an 800 px wide bitmap, index 1605 is x 5, y 2.
            int x = i % b.getWidth(), y = i / b.getWidth();
            // The first painted pixel starts the box and each later one widens it by union, so r
            // ends as the smallest rect holding every painted pixel.
            if (r == null) r = new Rect(x, y, x + 1, y + 1);
            else r.union(x, y, x + 1, y + 1);
        }
        return r;
    }

    /**
     * Returns whether the view consumed the event, which is how the tests check that touches
     * outside the card are left alone.
     */
    private static boolean touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Down on the card's centre, drag by (dx, dy), up. */
    private static void drag(XvMonitor m, Rect c, float dx, float dy, long holdMs) {
        // The down must be taken or the drag never starts; holdMs of idle time passes before the
        // first move.
        assertTrue(touch(m, MotionEvent.ACTION_DOWN, c.exactCenterX(), c.exactCenterY()));
        idle(holdMs);
        touch(m, MotionEvent.ACTION_MOVE, c.exactCenterX() + dx / 2, c.exactCenterY() + dy / 2);
        touch(m, MotionEvent.ACTION_MOVE, c.exactCenterX() + dx, c.exactCenterY() + dy);
        touch(m, MotionEvent.ACTION_UP, c.exactCenterX() + dx, c.exactCenterY() + dy);
        idle(100);
    }

    private static void assertNear(Rect expected, Rect actual) {
        String msg = expected + " vs " + actual;
        // Left, top, width and height may each differ by up to 2 px, so right and bottom may be
        // off by up to 4.
        assertTrue(msg, Math.abs(expected.left - actual.left) <= 2 && Math.abs(expected.top - actual.top) <= 2
                && Math.abs(expected.width() - actual.width()) <= 2 && Math.abs(expected.height() - actual.height()) <= 2);
    }

    @Test
    public void monitorTabChangesWhatTheMonitorShows() {
        Activity a = game();
        XvMonitor mon = monitor(a);
        // The default detailed card is the reference size for the rest of the test.
        Rect detailed = card(mon);
        assertTrue("the game screen shows its monitor", detailed != null);

        XvMenu menu = openMenu(a);
        click(menu, "MONITOR");
        click(menu, "SÓ FPS");
        Rect fpsOnly = card(mon);
        // The FPS-only card must be less than half as tall as the detailed one, and narrower.
        assertTrue(detailed + " vs " + fpsOnly,
                fpsOnly.height() * 2 < detailed.height() && fpsOnly.width() < detailed.width());
        click(menu, "DETALHADO");
        assertNear(detailed, card(mon));

        // Turning off the CPU row makes the card shorter, and the second toggle restores it before
        // the size check.
        toggle(menu, "CPU");
        assertTrue(card(mon).height() < detailed.height());
        toggle(menu, "CPU");
        // The size slider showed 80%, and moving it to 160% must double the card's height, within
        // 4 px.
        assertEquals("80%", slide(menu, "Tamanho", 60, 160));
        assertEquals(2 * detailed.height(), card(mon).height(), 4);

        // Hiding the monitor makes the view GONE and also saves enabled=false in its preferences.
        toggle(menu, BsfIdioma.t("Mostrar monitor"));
        assertEquals(View.GONE, mon.getVisibility());
        assertFalse(mon.prefs().getBoolean("enabled", true));
        toggle(menu, BsfIdioma.t("Mostrar monitor"));
        assertEquals(View.VISIBLE, mon.getVisibility());
    }

    @Test
    public void movedCardKeepsItsPlaceUntilTheDefaultPosition() {
        Activity a = game();
        XvMonitor mon = monitor(a);
        // Taken before anything has moved the card, so it marks the default position.
        Rect start = card(mon);
        XvMenu menu = openMenu(a);
        click(menu, "MONITOR");
        // The monitor is switched off first to show that MOVER COM O DEDO brings it back.
        toggle(menu, BsfIdioma.t("Mostrar monitor"));
        assertEquals(View.GONE, mon.getVisibility());

        // MOVER COM O DEDO closes the menu and shows the monitor even when it was off.
        click(menu, "MOVER COM O DEDO");
        assertFalse(menu.isOpen());
        assertEquals(View.VISIBLE, mon.getVisibility());
        // After MOVER COM O DEDO the drag moves the card with no hold at all.
        drag(mon, start, -150, 80, 0);
        Rect moved = card(mon);
        assertNear(new Rect(start.left - 150, start.top + 80, start.right - 150, start.bottom + 80), moved);
        SharedPreferences p = ctx.getSharedPreferences("xv_monitor", Context.MODE_PRIVATE);
        // The position is saved as a fraction of the free room: x is left over (view width minus
        // card width). In an 800 px view, a 200 px card at left 300 saves 0.5. y works the same
        // way with heights.
        assertEquals(moved.left / (float) (mon.getWidth() - moved.width()), p.getFloat("x", -1), 0.01f);
        assertEquals(moved.top / (float) (mon.getHeight() - moved.height()), p.getFloat("y", -1), 0.01f);

        // A new game screen puts the card where it was left.
        Activity again = game();
        XvMonitor mon2 = monitor(again);
        assertNear(moved, card(mon2));

        click(openMenu(again), "MONITOR");
        // click returns nothing, so the menu is looked up again in the new window.
        click(Fixtures.find(root(again), XvMenu.class), "POSIÇÃO PADRÃO");
        // POSIÇÃO PADRÃO removes both saved keys, and the card returns to where it started.
        assertFalse(p.contains("x") || p.contains("y"));
        assertNear(start, card(mon2));
    }

    @Test
    public void onlyTheCardTakesTouchesAndAHoldMovesIt() {
        Activity a = game();
        XvMonitor mon = monitor(a);
        Rect c = card(mon);
        // A down just outside the card and one near the view's bottom-left corner are both left
        // unconsumed.
        assertFalse(touch(mon, MotionEvent.ACTION_DOWN, c.left - 10, c.bottom + 10));
        assertFalse(touch(mon, MotionEvent.ACTION_DOWN, 5, mon.getHeight() - 5));

        // Dragging before the 500 ms hold does not move the card.
        drag(mon, c, 120, 60, 0);
        assertNear(c, card(mon));
        assertFalse(mon.prefs().contains("x"));

        // A 500 ms hold before moving lets the drag move the card by the finger's offset and save
        // x and y.
        drag(mon, c, 120, 60, 500);
        assertNear(new Rect(c.left + 120, c.top + 60, c.right + 120, c.bottom + 60), card(mon));
        assertTrue(mon.prefs().contains("x") && mon.prefs().contains("y"));

        // A drag past the edge keeps the card on the screen.
        Rect moved = card(mon);
        // A 2000 px drag far past the bottom-right is held at the edge: both saved fractions are 1
        // and the card stays within the view.
        drag(mon, moved, 2000, 2000, 600);
        Rect corner = card(mon);
        assertEquals(1f, mon.prefs().getFloat("x", 0), 0.001f);
        assertEquals(1f, mon.prefs().getFloat("y", 0), 0.001f);
        assertTrue(corner.right <= mon.getWidth() && corner.bottom <= mon.getHeight());
    }

    @Test
    public void controlsTabReachesPadSettings() {
        // Set before the game starts, so the opacity slider must show 50% when first read.
        PadSettings.get(ctx).setOpacity(0.5f);
        Activity a = game();
        VirtualPadView pad = Fixtures.find(root(a), VirtualPadView.class);
        XvMenu menu = openMenu(a);

        // Progress 70 from a minimum of 50 makes the pad scale 1.2.
        slide(menu, "Tamanho geral", 50, 120);
        // A value of 60 from a minimum of 15 gives an opacity of 0.6.
        assertEquals("50%", slide(menu, "Opacidade", 15, 60));
        toggle(menu, BsfIdioma.t("Vibração ao tocar"));
        toggle(menu, BsfIdioma.t("Câmera pelo toque na tela"));
        // The touch camera brings its sensitivity slider.
        slide(menu, "Sensibilidade da câmera", 25, 200);

        PadSettings s = PadSettings.get(ctx);
        assertEquals(1.2f, s.scale(), 1e-4f);
        assertEquals(0.6f, s.opacity(), 1e-4f);
        assertFalse(s.haptics());
        assertTrue(s.cameraTouch());
        assertEquals(2f, s.cameraSens(), 1e-4f);
        // The pad on screen takes the new opacity, not only the stored setting.
        assertEquals(0.6f, pad.padOpacity(), 1e-4f);

        // Turning the touch camera off removes its sensitivity slider, while other rows such as
        // Opacidade stay.
        toggle(menu, BsfIdioma.t("Câmera pelo toque na tela"));
        assertFalse(PadSettings.get(ctx).cameraTouch());
        assertEquals(null, Fixtures.find(menu, BsfIdioma.t("Sensibilidade da câmera")));
        assertNotEquals(null, Fixtures.find(menu, BsfIdioma.t("Opacidade")));
    }
}
