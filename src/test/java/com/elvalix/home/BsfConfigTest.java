/*
 * Drives the home screen's settings panel through Robolectric and checks each press against the
 * "naruto" preferences it writes. Each test calls openPanel, which builds the home activity into
 * the home field and returns the dialog it opens, so home is usable only after that call. The
 * chip, toggle and press helpers find rows by their translated titles. press runs the main looper
 * after a click, so the stored value and the redraw are in place before an assertion. The last
 * test builds a slider on its own to show how a start value outside its range is clamped.
 */
package com.elvalix.home;

import static com.solsarex.port.Fixtures.await;
import static com.solsarex.port.Fixtures.dialog;
import static com.solsarex.port.Fixtures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.gartetra.port.ui.XvStyle;
import com.solsarex.port.BsfBridge;
import com.solsarex.port.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The settings panel, opened from the home screen's CONFIGURAÇÕES, and the rows it is built of. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class BsfConfigTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Read straight from the file the panel writes, so each assertion sees the stored value rather
     * than the panel's own state.
     */
    private final SharedPreferences naruto = ctx.getSharedPreferences("naruto", Context.MODE_PRIVATE);
    private BsfHomeActivity home;

    @Before
    public void storage() {
        Fixtures.storage();
    }

    @Test
    public void eachTabWritesTheChoiceMade() {
        View panel = openPanel();
        press(chip(panel, "Antisserrilhado", "FXAA"));
        assertEquals(1, naruto.getInt("xv_antialiasing", 0));
        assertTrue(chip(panel, "Antisserrilhado", "FXAA").isActivated());
        assertFalse(chip(panel, "Antisserrilhado", "DESLIGADO").isActivated());
        // A sharpness level turns the upscaler on with it.
        press(chip(panel, "Nitidez", "ALTA"));
        assertEquals(3, naruto.getInt("xv_sharpness", 0));
        assertEquals(1, naruto.getInt("xv_upscaling", 0));
        SeekBar scale = Fixtures.find(panel, SeekBar.class);
        // The scale slider counts progress from 12, so progress 100 - 12 = 88 stores 100 and the
        // label reads 100%; the clamp test below shows the same offset.
        scale.setProgress(100 - 12);
        assertEquals(100, naruto.getInt("xv_native_scale", 0));
        assertNotNull(Fixtures.find(panel, "100%"));

        // Held from before the tab switch, so the next check can show the GRÁFICOS tab lost its
        // activated state when DESEMPENHO gained it.
        View gfx = Fixtures.find(panel, BsfIdioma.t("GRÁFICOS"));
        tap(panel, BsfIdioma.t("DESEMPENHO"));
        assertTrue(Fixtures.find(panel, BsfIdioma.t("DESEMPENHO")).isActivated());
        assertFalse(gfx.isActivated());
        press(chip(panel, "FPS do jogo", "60"));
        assertEquals(1, naruto.getInt("xv_fps", 0));
        // A frame-generation quality arms frame generation at 2x.
        press(chip(panel, "Qualidade do gerar quadros", "ULTRA"));
        assertEquals(2, naruto.getInt("xv_fg_quality", 0));
        assertEquals(1, naruto.getInt("xv_framegen", 0));

        tap(panel, BsfIdioma.t("TELA"));
        press(chip(panel, "Formato", "ESTICAR"));
        // The default 2 differs from the expected 1, so the assertion fails if ESTICAR wrote
        // nothing; the other reads pick defaults unlike their expected values for the same reason.
        assertEquals(1, naruto.getInt("menu_screen_v3", 2));

        tap(panel, BsfIdioma.t("CONTROLES"));
        assertFalse(toggle(panel, BsfIdioma.t("Toque + controle")).isActivated());
        press(toggle(panel, BsfIdioma.t("Toque + controle")));
        assertTrue(naruto.getBoolean("touch_with_controller", false));
        assertTrue(toggle(panel, BsfIdioma.t("Toque + controle")).isActivated());
        tap(panel, BsfIdioma.t("EDITAR"));
        // Uses the home field that openPanel set, since the editor is started from the home
        // activity.
        assertEquals(BsfBotoesActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void presetWritesItsValuesAndRestoreClearsTheTunedKeys() {
        // These keys lie outside the tuned set, one of them holding an empty string, so the
        // restore below can be shown to leave them as they are.
        naruto.edit().putString("gameDirectory", "/jogo").putString("gpu_driver", "").apply();
        View panel = openPanel();
        BsfPrefs prefs = home.prefs();
        press(chip(panel, "Qualidade geral", "LEVE"));
        assertEquals(35, naruto.getInt("xv_native_scale", 0));
        assertTrue(naruto.getBoolean("xv_performance", false));
        assertFalse(naruto.getBoolean("xv_shadows", true));
        // currentPreset matches the stored values against the presets: LEVE reads back as 0 here
        // and QUALIDADE as 2 below.
        assertEquals(0, prefs.currentPreset());
        assertTrue(chip(panel, "Qualidade geral", "LEVE").isActivated());
        // Performance mode locks the lighting rows.
        assertFalse(toggle(panel, BsfIdioma.t("Brilho das luzes")).isEnabled());

        press(chip(panel, "Qualidade geral", "QUALIDADE"));
        assertEquals(75, naruto.getInt("xv_native_scale", 0));
        assertEquals(1, naruto.getInt("xv_antialiasing", 0));
        assertTrue(naruto.getBoolean("xv_dof", false));
        assertFalse(naruto.getBoolean("xv_performance", true));
        assertEquals(2, prefs.currentPreset());
        press(toggle(panel, BsfIdioma.t("Sombras")));
        // Turning shadows off after QUALIDADE leaves values that match no preset, so the index
        // drops to -1 and the panel shows its custom note.
        assertEquals(-1, prefs.currentPreset());
        assertNotNull(Fixtures.find(panel, BsfIdioma.t("Personalizado: as suas escolhas abaixo.")));

        tap(panel, BsfIdioma.t("SISTEMA"));
        tap(panel, BsfIdioma.t("RESTAURAR"));
        // The first RESTAURAR only opens a confirmation; the one inside that dialog clears the
        // keys.
        tap(dialog(), BsfIdioma.t("RESTAURAR"));
        for (String k : new String[]{"xv_native_scale", "xv_antialiasing", "xv_shadows", "xv_dof",
                "xv_performance", "xv_glare", "xv_hdr", "xv_motion_blur"}) {
            // The key is the failure message, so a leftover value names itself.
            assertFalse(k, naruto.contains(k));
        }
        assertEquals("/jogo", naruto.getString("gameDirectory", null));
        assertEquals("", naruto.getString("gpu_driver", null));
        // With the tuned keys gone, the defaults read back as preset 1.
        assertEquals(1, prefs.currentPreset());
    }

    @Test
    public void turningOnTheBundledModPreparesIt() throws Exception {
        View panel = openPanel();
        tap(panel, BsfIdioma.t("MODS"));
        // get() throws if no mod is bundled, failing the test before any toggle is looked for.
        BsfBridge.ModInfo mod = BsfBridge.mods(ctx).stream().filter(m -> m.bundled).findFirst().get();
        assertFalse(BsfBridge.modReady(ctx, mod.id));
        press(toggle(panel, mod.name));
        // The mod's preference key is polled rather than read straight after the press, and
        // modReady is checked only once it turns true.
        await(() -> naruto.getBoolean(BsfBridge.modKey(mod.id), false));
        assertTrue(BsfBridge.modReady(ctx, mod.id));
        assertTrue(toggle(panel, mod.name).isActivated());
    }

    @Test
    public void sliderClampsAnOutOfRangeStartValue() {
        List<Integer> got = new ArrayList<>();
        // Range 12 to 200 with start 500: the start is clamped to 200, so the label reads 200% and
        // the progress sits at its maximum.
        View high = XvStyle.slider(ctx, "x", 12, 200, 500, "%", got::add);
        assertNotNull(Fixtures.find(high, "200%"));
        SeekBar bar = Fixtures.find(high, SeekBar.class);
        assertEquals(bar.getMax(), bar.getProgress());
        // Start 3 is clamped up to the minimum 12, which is progress 0.
        View low = XvStyle.slider(ctx, "x", 12, 200, 3, "%", got::add);
        assertNotNull(Fixtures.find(low, "12%"));
        assertEquals(0, Fixtures.find(low, SeekBar.class).getProgress());
        // The listener only collects values, so an empty list shows that neither build called it.
        assertTrue("building reports nothing", got.isEmpty());
    }


    // ---- helpers ----

    private View openPanel() {
        // Sets home, which the tests later use for prefs() and for reading started activities.
        home = Fixtures.home();
        tap(home.getWindow().getDecorView(), BsfIdioma.t("CONFIGURAÇÕES"));
        return dialog();
    }

    /** The chip labelled label in the choice row titled title (both Portuguese source texts). */
    private static View chip(View panel, String title, String label) {
        // Searching only inside the title's parent keeps a label that another row also uses from
        // matching there.
        View box = (View) Fixtures.find(panel, BsfIdioma.t(title)).getParent();
        View chip = Fixtures.find(box, BsfIdioma.t(label));
        assertNotNull(label, chip);
        return chip;
    }

    /** The toggle row whose title is shown as title. */
    private static View toggle(View panel, String title) {
        View t = Fixtures.find(panel, title);
        assertNotNull(title, t);
        // The title sits two levels below the row itself, and the row is what takes clicks and
        // carries the activated and enabled states the tests check.
        return (View) t.getParent().getParent();
    }

    private static void press(View v) {
        v.performClick();
        // Runs what the click posted to the main looper, so stored values and refreshed chips are
        // in place before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
