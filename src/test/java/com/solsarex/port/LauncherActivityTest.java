/*
 * Drives the path from the home screen's JOGAR button through LauncherActivity into NarutoActivity
 * and back. Each test starts from naruto preferences that hold the fixture game folder and an
 * empty gpu_driver, so a test that needs a driver sets its own. LauncherActivity is expected to
 * stay open while the game runs. When it is restarted after the game ends, it must write
 * exit_reasons.txt, remove the driver trial marker and finish itself.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvalix.home.BsfHomeActivity;
import com.elvalix.home.BsfIdioma;
import com.gartetra.port.gamepad.VirtualPadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class LauncherActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private SharedPreferences naruto;
    private File game;

    @Before
    public void readyGame() throws Exception {
        Fixtures.grantFileAccess();
        game = Fixtures.gameDir(ctx.getCacheDir());
        naruto = ctx.getSharedPreferences("naruto", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once, so activities built later in the same
        // test see the values.
        naruto.edit().putString("gameDirectory", game.getAbsolutePath()).putString("gpu_driver", "").apply();
    }

    /** JOGAR on the home screen, as the user taps it; returns the intent it starts. */
    private Intent tapPlay() {
        BsfHomeActivity home = Fixtures.home();
        // The button is found by the text BsfIdioma.t gives for its label, and the intent it
        // starts is read from the home screen's shadow instead of being launched.
        Fixtures.find(home.getWindow().getDecorView(), BsfIdioma.t("▶  JOGAR")).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void playReachesTheGameAndComesBackHome() throws Exception {
        Intent toLauncher = tapPlay();
        assertEquals(LauncherActivity.class.getName(), toLauncher.getComponent().getClassName());
        // JOGAR saves the render size before it starts anything, with render_aspect equal to width
        // over height; for example, 1280 by 720 gives 1.7778.
        assertTrue(naruto.getInt("render_height", 0) > 0);
        assertEquals((float) naruto.getInt("render_width", 0) / naruto.getInt("render_height", 1),
                naruto.getFloat("render_aspect", 0f), 1e-4f);
        assertEquals(1, naruto.getInt("framegen_playing", 0));

        ActivityController<LauncherActivity> launcher =
                Robolectric.buildActivity(LauncherActivity.class, toLauncher).setup();
        // The launcher starts the game and stays alive behind it instead of finishing.
        assertFalse(launcher.get().isFinishing());
        Intent toGame = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(NarutoActivity.class.getName(), toGame.getComponent().getClassName());

        // Logs are cleared so the first SDL entry is the one this game screen writes.
        ShadowLog.clear();
        NarutoActivity narutoActivity = Robolectric.buildActivity(NarutoActivity.class, toGame).setup().get();
        assertTrue(ShadowLog.getLogsForTag("SDL").get(0).msg.contains(game.getAbsolutePath()));
        assertNotNull(Fixtures.find(narutoActivity.getWindow().getDecorView(), VirtualPadView.class));

        ActivityManager am = ctx.getSystemService(ActivityManager.class);
        // A fake native-crash exit record for pid 4321, which the launcher must pick up once the
        // game ends.
        shadowOf(am).addApplicationExitInfo(ctx.getPackageName(), 4321,
                ApplicationExitInfo.REASON_CRASH_NATIVE, 0);
        narutoActivity.finish();
        // A return to the launcher after the game finishes is simulated by pause, stop and
        // restart.
        launcher.pause().stop().restart();
        assertTrue(launcher.get().isFinishing());
        String reasons = new String(Files.readAllBytes(
                new File(ctx.getExternalFilesDir(null), "exit_reasons.txt").toPath()));
        // The record appears as the pid followed by "] motivo" and the reason code.
        assertTrue(reasons, reasons.contains("4321] motivo " + ApplicationExitInfo.REASON_CRASH_NATIVE));
    }

    @Test
    public void customDriverIsOnTrialOnlyWhileTheGameRuns() {
        naruto.edit().putString("gpu_driver", "turnip").apply();
        // The marker in the app's external files folder must exist only while a custom driver is
        // on trial.
        File marker = new File(ctx.getExternalFilesDir(null), "gpu_driver_testing");
        ActivityController<LauncherActivity> launcher =
                Robolectric.buildActivity(LauncherActivity.class, tapPlay()).setup();
        assertTrue(marker.exists());
        launcher.pause().stop().restart();
        // Coming back from the game removes the marker.
        assertFalse(marker.exists());
    }
}
