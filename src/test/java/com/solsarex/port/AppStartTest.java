/*
 * Follows the app's real entry point. The activity named by the manifest's launch intent must
 * finish at once and forward to the home screen, which is then started from that forwarded intent.
 * The test passes only if the home screen's start leaves inicio.txt in the app's external files
 * folder; the screenshot and the printed status are not asserted.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elvalix.home.BsfHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone's launcher does, from the manifest's MAIN activity, follows it to the
 * home screen on a landscape phone screen, saves a screenshot as target/home.png and prints the
 * status line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsOnTheHomeScreen() throws Exception {
        // Shared storage is set up before any activity is built, so the home screen's storage
        // check has something to find.
        Fixtures.storage();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent main = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The class is taken from the launch intent, so the test follows whatever activity the
        // manifest marks as MAIN.
        Activity launcher = Robolectric.buildActivity(
                Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BsfHomeActivity.class.getName(), next.getComponent().getClassName());

        BsfHomeActivity home = Robolectric.buildActivity(BsfHomeActivity.class, next).setup().get();
        // Runs what the home screen posted during start before the screen is drawn and read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = home.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // target is resolved against the working directory the test runs in.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String status = Fixtures.status(home);
        System.out.println("home status: " + status);
        assertTrue(new File(ctx.getExternalFilesDir(null), "inicio.txt").isFile());
    }
}
