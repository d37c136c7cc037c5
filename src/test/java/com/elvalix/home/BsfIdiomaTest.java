/*
 * Drives the home screen through BsfIdioma.muda and checks two things: the menu labels that are
 * visible, and the game's own language setting, which follows the app language. Each test builds
 * BsfHomeActivity with Robolectric. choose() then switches the language, drains the main looper so
 * the recreated screen is in place, and returns its decor view for Fixtures.find. The static state
 * in BsfIdioma is reset by reflection before and after every test, so that no language or table
 * carries from one test into the next.
 */
package com.elvalix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.solsarex.port.Fixtures;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;

/** The app language chosen through BsfIdioma.muda, as the language chip does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class BsfIdiomaTest {

    private static final String[] MENU = {"▶  JOGAR", "CONFIGURAÇÕES", "IMPORTAR JOGO", "DRIVER DA GPU", "REGISTROS", "SAIR"};

    private ActivityController<BsfHomeActivity> home;

    /** BsfIdioma keeps a context, its tables and the last language read in static fields. */
    @Before
    @After
    public void forgetCachedLanguage() throws Exception {
        set("app", null);
        set("lido", -10000L);
        ((Map<?, ?>) field("TABELAS").get(null)).clear();
        // Runs as both @Before and @After, so a test neither inherits a language nor leaves one
        // behind. The fields are private, which is why field() calls setAccessible before set().
        BsfIdioma.reabrirConfig = false;
    }

    private static Field field(String name) throws Exception {
        Field f = BsfIdioma.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** Chooses the language as the chip does and returns the recreated home screen. */
    private View choose(String code) {
        BsfIdioma.muda(home.get(), home.get().prefs(), code, false);
        // Idling the main looper lets the queued recreation run, so the view returned below
        // belongs to the recreated screen and not the one muda was called on.
        shadowOf(Looper.getMainLooper()).idle();
        return home.get().getWindow().getDecorView();
    }

    private int gameLanguage() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("naruto", Context.MODE_PRIVATE)
                .getInt("xv_idioma", -1);
    }

    @Test
    public void englishChosenShowsTheHomeMenuInEnglish() {
        Fixtures.storage();
        home = Robolectric.buildActivity(BsfHomeActivity.class).setup();
        View pt = choose("pt");
        for (String s : MENU) assertNotNull(s, Fixtures.find(pt, s));
        // The game setting "xv_idioma" is expected to follow the app language: 0 for pt here, 1
        // for en below and 3 for fr in the next test.
        assertEquals(0, gameLanguage());

        View en = choose("en");
        assertEquals("en", BsfIdioma.idioma());
        for (String s : MENU) {
            // Each menu label must actually change under English; otherwise the find below could
            // pass on the Portuguese text.
            assertNotEquals(s, BsfIdioma.t(s));
            assertNotNull(s, Fixtures.find(en, BsfIdioma.t(s)));
        }
        assertEquals(1, gameLanguage());
    }

    @Test
    public void languageWithoutATableOrUnknownCodeFallsBackToEnglish() {
        Fixtures.storage();
        home = Robolectric.buildActivity(BsfHomeActivity.class).setup();
        choose("en");
        String[] english = BsfIdioma.t(MENU);

        // French has no table here, so the English labels taken above must be on screen even
        // though idioma() still answers fr and the game gets 3.
        View fr = choose("fr");
        assertEquals("fr", BsfIdioma.idioma());
        for (String s : english) assertNotNull(s, Fixtures.find(fr, s));
        assertEquals(3, gameLanguage());

        // A stored code the app does not know is ignored: the phone's language (English here) rules.
        View unknown = choose("xx");
        assertEquals("en", BsfIdioma.idioma());
        for (String s : english) assertNotNull(s, Fixtures.find(unknown, s));
        assertEquals(1, gameLanguage());
    }
}
