package com.solsarex.port;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalix.home.BsfHomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What several tests set up: file access, a game folder, views found by their text. */
public final class Fixtures {

    private Fixtures() {
    }

    /** Shared storage as the phone has it; Environment.isExternalStorageManager needs it. */
    public static File storage() {
        File sdcard = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        return sdcard;
    }

    public static void grantFileAccess() {
        storage();
        Application app = RuntimeEnvironment.getApplication();
        // The folder the APK's native libraries are unpacked to, which the game screen looks in.
        app.getApplicationInfo().nativeLibraryDir = new File(app.getCacheDir(), "lib").getPath();
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    /** A folder with the game executable and the four data files, each a few bytes. */
    public static File gameDir(File parent) throws IOException {
        File dir = new File(parent, "jogo");
        dir.mkdirs();
        for (String n : new String[]{"DBXV.exe", "data.cpk", "data2.cpk", "movie.cpk", "movie2.cpk", "xaudio2_7.dll"}) {
            try (FileOutputStream o = new FileOutputStream(new File(dir, n))) {
                o.write(n.getBytes());
            }
        }
        return dir;
    }

    /** The home screen's status line. */
    public static String status(Activity home) throws ReflectiveOperationException {
        Field f = home.getClass().getDeclaredField("status");
        f.setAccessible(true);
        return ((TextView) f.get(home)).getText().toString();
    }

    /** The home screen as the app opens it, with what its start posted already run. */
    public static BsfHomeActivity home() {
        BsfHomeActivity home = Robolectric.setupActivity(BsfHomeActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The window of the dialog shown last, or null. */
    public static View dialog() {
        return ShadowDialog.getLatestDialog() == null ? null
                : ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Taps the view under root whose text is text, then runs what that posted. */
    public static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text under root, one per line. */
    public static String text(View root) {
        StringBuilder b = new StringBuilder();
        if (root instanceof TextView) b.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) b.append(text(g.getChildAt(i)));
        }
        return b.toString();
    }

    /** Waits up to 10 s for work on the app's own threads, running the main looper meanwhile. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first view under root whose text equals text, or null. */
    public static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The first view under root of the given class, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T v = find(g.getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }
}
