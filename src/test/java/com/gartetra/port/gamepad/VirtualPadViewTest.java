package com.gartetra.port.gamepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.elvalix.home.BsfBotoesActivity;
import com.elvalix.home.BsfIdioma;
import com.solsarex.port.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The touch pad as the pad editor screen hosts it: input it sends, editing, picking every control
 * on that screen, hiding, size limits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class VirtualPadViewTest {

    private static final int A = 0x1000; // the bridge's bit for button A

    private final Context ctx = RuntimeEnvironment.getApplication();
    /** The last buttons and right trigger the bridge sent, and how many states it sent. */
    private int buttons, rt, sends;
    private BsfBotoesActivity screen;
    private VirtualPadView pad;

    /** Opens the pad editor screen, lets its menu open itself, and listens to the bridge. */
    private void open() {
        screen = Robolectric.buildActivity(BsfBotoesActivity.class).setup().get();
        idle(300);
        // From here frames wait for the clock instead of pushing it on, so press times are the
        // test's own.
        ShadowChoreographer.setPaused(true);
        pad = Fixtures.find(screen.getWindow().getDecorView(), VirtualPadView.class);
        PadInputBridge.setSink((b, lx, ly, rx, ry, lt, r) -> {
            buttons = b;
            rt = r;
            sends++;
        });
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The default layout on this screen. */
    private PadGeometry.Control at(int id) {
        return PadGeometry.build(pad.getWidth(), pad.getHeight(), 0, 0, 0, 0,
                PadSettings.get(ctx).scale())[id];
    }

    /** One touch event; xy holds each finger's x and y, finger i having pointer id i. */
    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent e = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        pad.dispatchTouchEvent(e);
        e.recycle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(100);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    @Test
    public void faceButtonAndTriggerReachTheBridge() {
        open();
        PadGeometry.Control a = at(3), trigger = at(10);

        touch(MotionEvent.ACTION_DOWN, a.cx, a.cy);
        assertEquals(A, buttons & A);
        idle(20);
        // A 20 ms tap is held until 60 ms, so the game sees it.
        touch(MotionEvent.ACTION_UP, a.cx, a.cy);
        assertEquals(A, buttons & A);
        idle(45);
        assertEquals(0, buttons & A);

        // The trigger ramps up over 70 ms, then goes back to 0 on release.
        touch(MotionEvent.ACTION_DOWN, trigger.cx, trigger.cy);
        idle(35);
        assertTrue("ramp " + rt, rt > 0 && rt < 255);
        idle(50);
        assertEquals(255, rt);
        touch(MotionEvent.ACTION_UP, trigger.cx, trigger.cy);
        assertEquals(0, rt);
    }

    @Test
    public void draggingInTheEditorMovesTheControlAndKeepsIt() throws Exception {
        open();
        View root = screen.getWindow().getDecorView();
        Fixtures.find(root, BsfIdioma.t("EDITAR LAYOUT")).performClick();
        assertTrue(pad.isEditMode());
        int w = pad.getWidth(), h = pad.getHeight();
        PadGeometry.Control a = at(3), b = at(4);

        // A goes to the middle of the screen; B is dragged past the right edge and stays on it.
        touch(MotionEvent.ACTION_DOWN, a.cx, a.cy);
        touch(MotionEvent.ACTION_MOVE, w / 2f, h / 2f);
        touch(MotionEvent.ACTION_UP, w / 2f, h / 2f);
        touch(MotionEvent.ACTION_DOWN, b.cx, b.cy);
        touch(MotionEvent.ACTION_MOVE, b.cx + w, b.cy);
        touch(MotionEvent.ACTION_UP, b.cx + w, b.cy);
        PadSettings s = PadSettings.get(ctx);
        assertEquals(w / 2f, a.cx + s.controlDx(3) * w, 0.5f);
        assertEquals(h / 2f, a.cy + s.controlDy(3) * h, 0.5f);
        assertEquals(w - b.halfW, b.cx + s.controlDx(4) * w, 0.5f);
        assertEquals(0f, s.controlDy(4), 1e-4f);

        // X is dragged, then pinched with a second finger before the first lifts: it stays where
        // it was dragged, at the pinched size.
        PadGeometry.Control x = at(5);
        float to = x.cx - w / 8f;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, x.cx, x.cy);
        touch(MotionEvent.ACTION_MOVE, to, x.cy);
        touch(MotionEvent.ACTION_POINTER_DOWN | second, to, x.cy, to - 40, x.cy);
        touch(MotionEvent.ACTION_MOVE, to, x.cy, to - 60, x.cy);
        touch(MotionEvent.ACTION_POINTER_UP | second, to, x.cy, to - 60, x.cy);
        touch(MotionEvent.ACTION_UP, to, x.cy);
        s = PadSettings.get(ctx);
        assertEquals(to, x.cx + s.controlDx(5) * w, 0.5f);
        assertEquals(1.5f, s.controlScale(5), 1e-4f);

        Fixtures.find(root, BsfIdioma.t("✔ CONCLUIR")).performClick();
        assertFalse(pad.isEditMode());
        String export = new String(Files.readAllBytes(
                new File(ctx.getExternalFilesDir(null), "pad_settings.txt").toPath()));
        assertTrue(export, export.contains("pad_settings\tdx_3\tf\t" + s.controlDx(3) + "\n"));

        // In play, A answers where it now is and no longer where it was.
        touch(MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
        assertEquals(A, buttons & A);
        touch(MotionEvent.ACTION_UP, w / 2f, h / 2f);
        idle(100);
        sends = 0;
        tap(a.cx, a.cy);
        assertEquals(0, sends);
    }

    /** One touch event through the screen's window, where the views over the pad get it first. */
    private void touchScreen(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        screen.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text sizes, so the screen's header has its own
    public void everyControlCanBePickedClearOfTheScreensHeader() {
        for (String phone : new String[]{"w800dp-h360dp-land", "w873dp-h393dp-land-xxhdpi"}) {
            RuntimeEnvironment.setQualifiers(phone);
            open();
            ShadowChoreographer.setPaused(false); // so that the menu fades out
            View root = screen.getWindow().getDecorView();
            Fixtures.find(root, BsfIdioma.t("EDITAR LAYOUT")).performClick();
            idle(300);
            // The editor bar opens over the middle of the pad; the player drags it by the middle
            // of its title down to the bottom edge.
            View title = Fixtures.find(root, BsfIdioma.t("EDITOR DE LAYOUT"));
            int[] at = new int[2];
            title.getLocationInWindow(at);
            for (MotionEvent e : new MotionEvent[]{
                    MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0),
                    MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0,
                            pad.getHeight() - 1 - at[1] - title.getHeight() / 2f, 0)}) {
                title.dispatchTouchEvent(e);
                e.recycle();
            }

            for (int id = 0; id < 24; id++) {
                PadGeometry.Control c = at(id);
                if (c == null) continue;
                touchScreen(MotionEvent.ACTION_DOWN, c.cx, c.cy);
                touchScreen(MotionEvent.ACTION_UP, c.cx, c.cy);
                assertEquals(phone, id, pad.editSelection());
            }
        }
    }

    @Test
    public void hiddenPadAnswersOnlyItsTab() {
        PadSettings.get(ctx).setHidden(true);
        open();
        PadGeometry.Control a = at(3);
        PadGeometry.Control tab = PadGeometry.buildTab(pad.getWidth(), pad.getHeight(), 0, 0, 0, 0,
                PadSettings.get(ctx).scale());

        tap(a.cx, a.cy);
        assertEquals(0, sends);
        assertTrue(PadSettings.get(ctx).hidden());

        tap(tab.cx, tab.cy);
        assertFalse(PadSettings.get(ctx).hidden());
        touch(MotionEvent.ACTION_DOWN, a.cx, a.cy);
        assertEquals(A, buttons & A);
        touch(MotionEvent.ACTION_UP, a.cx, a.cy);
        idle(100);
    }

    @Test
    public void sizesStayWithinTheirLimits() {
        open();
        pad.setEditMode(true, id -> { });
        PadGeometry.Control a = at(3);

        // A pinch to four times the size stops at 2, one to a tenth at 0.5.
        touch(MotionEvent.ACTION_DOWN, a.cx, a.cy);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                a.cx, a.cy, a.cx + 40, a.cy);
        touch(MotionEvent.ACTION_MOVE, a.cx, a.cy, a.cx + 160, a.cy);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                a.cx, a.cy, a.cx + 160, a.cy);
        assertEquals(3, pad.editSelection());
        assertEquals(2f, PadSettings.get(ctx).controlScale(3), 1e-4f);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                a.cx, a.cy, a.cx + 100, a.cy);
        touch(MotionEvent.ACTION_MOVE, a.cx, a.cy, a.cx + 10, a.cy);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                a.cx, a.cy, a.cx + 10, a.cy);
        touch(MotionEvent.ACTION_UP, a.cx, a.cy);
        assertEquals(0.5f, PadSettings.get(ctx).controlScale(3), 1e-4f);
        pad.setEditScale(9f);
        assertEquals(2f, PadSettings.get(ctx).controlScale(3), 1e-4f);

        // Nothing selected: the slider sets the global size.
        touch(MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, 2f);
        touch(MotionEvent.ACTION_UP, pad.getWidth() / 2f, 2f);
        assertEquals(-1, pad.editSelection());
        pad.setEditScale(9f);
        assertEquals(2f, PadSettings.get(ctx).scale(), 1e-4f);
        pad.setEditScale(0.1f);
        assertEquals(0.5f, PadSettings.get(ctx).scale(), 1e-4f);
        pad.setPadOpacity(0f);
        assertEquals(0.15f, PadSettings.get(ctx).opacity(), 1e-4f);
        pad.setPadOpacity(3f);
        assertEquals(1f, PadSettings.get(ctx).opacity(), 1e-4f);
    }
}
