/*
 * Checks the home screen's status line and the IMPORTAR JOGO flow. The status test walks one game
 * folder through each failure the screen reports. Between pause-resume cycles it changes the files
 * or the file-access app op, so the screen recomputes the line each time, and the order shows
 * which check wins when several fail. The other tests follow IMPORTAR JOGO to the all-files
 * permission screen when access is missing. They also follow it to a folder picker whose result is
 * stored only when the folder holds the game.
 */
package com.elvalix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;

import com.solsarex.port.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The home status line and IMPORTAR JOGO. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class BsfHomeStatusTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private File sdcard;
    /**
     * Set in storage() after Fixtures.storage() has run.
     */
    private SharedPreferences naruto;

    @Before
    public void storage() {
        sdcard = Fixtures.storage();
        // Shared storage outlives a test in this JVM; the folder the home screen adopts by itself.
        delete(new File(sdcard, "DRAGON BALL XENOVERSE"));
        naruto = ctx.getSharedPreferences("naruto", Context.MODE_PRIVATE);
    }

    private static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) delete(c);
        f.delete();
    }

    /**
     * Sets the all-files-access app op for this app's uid and package; the status test shows the
     * screen reading it as access granted or not.
     */
    private void fileAccess(int mode) {
        shadowOf(ctx.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                ctx.getApplicationInfo().uid, ctx.getPackageName(), mode);
    }

    /** Resumes the screen, as coming back to it does, and reads the status line. */
    private String statusAfterResume(ActivityController<BsfHomeActivity> home) throws Exception {
        // Pause then resume reruns the screen's checks, and idling lets their posted result reach
        // the status line.
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return Fixtures.status(home.get());
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(text.getBytes());
        }
    }

    /** Taps a button of the dialog shown last. */
    private static void tapDialog(String label) {
        Fixtures.tap(Fixtures.dialog(), label);
    }

    private static void tap(Activity a, String label) {
        Fixtures.tap(a.getWindow().getDecorView(), label);
    }

    @Test
    public void statusShowsTheFirstFailingCheckInOrder() throws Exception {
        fileAccess(AppOpsManager.MODE_ERRORED);
        ActivityController<BsfHomeActivity> home = Robolectric.buildActivity(BsfHomeActivity.class).setup();
        // Lets the checks posted during setup finish before the status line is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BsfIdioma.t("Permita o acesso aos arquivos: toque em IMPORTAR JOGO."), Fixtures.status(home.get()));

        // Access is now granted, but no game directory is stored yet.
        fileAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals(BsfIdioma.t("Toque em IMPORTAR JOGO para baixar o jogo ou escolher a pasta dele."),
                statusAfterResume(home));

        File game = Fixtures.gameDir(ctx.getCacheDir());
        naruto.edit().putString("gameDirectory", game.getAbsolutePath()).apply();
        File exe = new File(game, "DBXV.exe");
        exe.delete();
        // A stored folder without DBXV.exe is reported before any data check.
        assertEquals(BsfIdioma.t("A pasta escolhida não tem o DBXV.exe."), statusAfterResume(home));

        write(exe, "exe");
        write(new File(game, "movie2.cpk"), ""); // an empty data file counts as missing
        assertEquals(BsfIdioma.t("Faltam os dados do jogo: toque em IMPORTAR JOGO e depois em BAIXAR JOGO."),
                statusAfterResume(home));

        write(new File(game, "movie2.cpk"), "cpk");
        // Without the root copy of the DLL, the game reads as playable but without sound.
        new File(game, "xaudio2_7.dll").delete();
        assertEquals(BsfIdioma.t("Pronto para jogar, mas SEM SOM: falta o xaudio2_7.dll na pasta do jogo."),
                statusAfterResume(home));

        // A copy under bin/ is enough for the check to pass.
        write(new File(game, "bin/xaudio2_7.dll"), "dll");
        assertEquals(BsfIdioma.t("Pronto para jogar."), statusAfterResume(home));
    }

    @Test
    public void importGameWithoutFileAccessOpensThePermissionScreen() {
        fileAccess(AppOpsManager.MODE_ERRORED);
        BsfHomeActivity home = Robolectric.setupActivity(BsfHomeActivity.class);
        tap(home, BsfIdioma.t("IMPORTAR JOGO"));
        // Without file access, the import dialog offers PERMITIR, which opens the all-files
        // settings screen.
        tapDialog(BsfIdioma.t("PERMITIR"));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, next.getAction());
        // The data is "package:" plus the package name, which selects this app on that screen.
        assertEquals("package:" + ctx.getPackageName(), next.getDataString());
    }

    @Test
    public void chosenFolderIsStoredOnlyWhenItHasTheGame() throws Exception {
        Fixtures.grantFileAccess();
        Fixtures.gameDir(new File(sdcard, "Jogos"));
        new File(sdcard, "Vazia").mkdirs();
        BsfHomeActivity home = Robolectric.setupActivity(BsfHomeActivity.class);

        tap(home, BsfIdioma.t("IMPORTAR JOGO"));
        tapDialog(BsfIdioma.t("ESCOLHER PASTA"));
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        // A tree URI on the primary volume maps to the same path under the storage root, here
        // Jogos/jogo, which is stored because it holds the game.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Jogos/jogo")));
        String chosen = new File(sdcard, "Jogos/jogo").getAbsolutePath();
        assertEquals(chosen, naruto.getString("gameDirectory", null));
        assertEquals(BsfIdioma.t("Pronto para jogar."), Fixtures.status(home));

        // An empty folder is refused: the stored directory stays as before and a PASTA ERRADA
        // dialog is shown.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Vazia")));
        // Runs the posted work, so the refusal dialog exists before it is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chosen, naruto.getString("gameDirectory", null));
        assertNotNull(Fixtures.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                BsfIdioma.t("PASTA ERRADA")));
    }
}
