/*
 * Covers the home screen's system jobs on Robolectric storage: the licence dialog, installing,
 * importing and restoring DBXV.sav with one kept copy, the logs dialog and the content provider
 * that shares those logs, and BsfPadrao's export and one-time apply of packaged defaults. Each
 * test starts from Fixtures.storage(), with files set to the external files dir and save to
 * BsfBridge.saveFile. Dialogs are found by their text and driven by tapping labels passed through
 * BsfIdioma.t, so the expectations follow the current app language. dialog() and tap() are
 * package-private so the other tests in this package can reuse them.
 */
package com.elvalix.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.solsarex.port.BsfBridge;
import com.solsarex.port.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** SISTEMA jobs: licences, saves, logs and their provider, packaged defaults. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class BsfSystemTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private File files;
    private File save;

    @Before
    public void storage() {
        Fixtures.storage();
        files = ctx.getExternalFilesDir(null);
        save = BsfBridge.saveFile(ctx);
    }

    // ---- helpers shared with the other tests of this package ----

    /** The newest showing dialog with a view whose text is title, or null. */
    static Dialog dialog(String title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back to the oldest, skipping dismissed ones. When two
        // showing dialogs carry the same text, the most recent one wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && Fixtures.find(d.getWindow().getDecorView(), title) != null) return d;
        }
        return null;
    }

    /** Taps the dialog's button labelled label. */
    static void tap(Dialog d, String label) {
        Fixtures.tap(d.getWindow().getDecorView(), label);
    }

    private static String latest() {
        return Fixtures.text(Fixtures.dialog());
    }

    private File write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    private static byte[] sav(int size, String fill) {
        byte[] b = new byte[size];
        // Repeats fill cyclically and then overwrites the first four bytes with #SAV. For example,
        // sav(64, "meu save ") starts "#SAVsave meu save " and runs on to 64 bytes.
        for (int i = 0; i < size; i++) b[i] = (byte) fill.charAt(i % fill.length());
        System.arraycopy("#SAV".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 4);
        return b;
    }

    private File backup() {
        File[] kept = save.getParentFile().listFiles((d, n) -> n.startsWith("DBXV.sav.antes-"));
        // Null both when no kept copy exists and when more than one does, so a non-null result
        // also proves that exactly one copy was kept.
        return kept.length == 1 ? kept[0] : null;
    }

    private static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    // ---- licences ----

    @Test
    public void licensesShowTheShippedList() throws Exception {
        Fixtures.home().showLicenses();
        String shown = latest();
        String shipped;
        try (InputStream in = ctx.getAssets().open("licenses.txt")) {
            shipped = new String(BsfBridge.readFully(in), StandardCharsets.UTF_8);
        }
        assertFalse(shipped.trim().isEmpty());
        assertTrue(shown.startsWith(BsfIdioma.t("LICENÇAS")));
        assertTrue(shown.contains(shipped));
    }

    // ---- saves ----

    @Test
    public void fullSaveInstallsTheShippedSaveAndKeepsThePrevious() throws Exception {
        byte[] mine = sav(64, "meu save ");
        write(save, mine);
        BsfHomeActivity home = Fixtures.home();
        home.useFullSave();
        tap(ShadowDialog.getLatestDialog(), BsfIdioma.t("USAR"));

        byte[] installed = read(save);
        // The installed save must have BsfBridge.saveSize() bytes whatever the size of the 64-byte
        // file it replaced, and the replaced bytes must reappear unchanged in the kept copy.
        assertEquals(BsfBridge.saveSize(), installed.length);
        assertEquals("#SAV", new String(installed, 0, 4, StandardCharsets.US_ASCII));
        assertArrayEquals(mine, read(backup()));
        assertTrue(latest().contains(BsfIdioma.t("Save 100% instalado.")));
        assertTrue(latest().contains(backup().getName()));
    }

    @Test
    public void importedSaveIsAdoptedAndThePreviousComesBack() throws Exception {
        byte[] old = sav(48, "antigo ");
        write(save, old);
        BsfHomeActivity home = Fixtures.home();

        // Not a save: refused, nothing changes.
        importSave(home, write(new File(ctx.getCacheDir(), "nota.txt"), "só um texto qualquer".getBytes()));
        // A file that does not start with #SAV is refused before anything is written: the save is
        // untouched and no kept copy appears.
        assertTrue(latest().contains(BsfIdioma.t("Esse arquivo não é um save do Xenoverse (o DBXV.sav começa com #SAV).")));
        assertArrayEquals(old, read(save));
        assertNull(backup());

        // A save of another size asks first; on USAR it is written with the owner bytes.
        byte[] other = sav(80, "de outra pessoa ");
        importSave(home, write(new File(ctx.getCacheDir(), "DBXV.sav"), other));
        tap(dialog(BsfIdioma.t("ESSE ARQUIVO É UM SAVE?")), BsfIdioma.t("USAR"));
        byte[] now = read(save);
        // The eight bytes from offset 8 must be this fixed value and not the imported file's
        // bytes, while everything from offset 16 must be copied from the imported file.
        assertEquals("oocecexu", new String(now, 8, 8, StandardCharsets.US_ASCII));
        assertArrayEquals(Arrays.copyOfRange(other, 16, 80), Arrays.copyOfRange(now, 16, 80));
        assertArrayEquals(old, read(backup()));

        // "Save anterior" brings the kept one back and keeps the imported one instead.
        home.restorePreviousSave();
        tap(dialog(BsfIdioma.t("VOLTAR O SAVE ANTERIOR?")), BsfIdioma.t("VOLTAR"));
        byte[] back = read(save);
        // After restoring, the kept copy must now hold the imported save. Because backup() still
        // finds exactly one copy, the two were swapped rather than a second copy being added.
        assertArrayEquals(Arrays.copyOfRange(old, 16, 48), Arrays.copyOfRange(back, 16, 48));
        assertArrayEquals(now, read(backup()));

        // A restore whose write fails leaves the kept save where it was.
        File kept = new File(save.getParentFile(), "DBXV.sav.antes-20260101-000000");
        // Renaming the kept copy to a fixed name lets the failure case below read it back by that
        // name.
        assertTrue(backup().renameTo(kept));
        // A directory in the place of the save's .tmp path is how the test makes the restore's
        // write fail. The kept copy must still exist afterwards with the imported bytes.
        new File(save.getPath() + ".tmp").mkdirs();
        home.restorePreviousSave();
        tap(dialog(BsfIdioma.t("VOLTAR O SAVE ANTERIOR?")), BsfIdioma.t("VOLTAR"));
        assertTrue(latest().contains(BsfIdioma.t("Não deu para trocar o save: ")));
        assertArrayEquals(now, read(kept));
    }

    private void importSave(BsfHomeActivity home, File picked) {
        home.pickSave();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Feeds the file back as the document picker's result, then idles the looper so the
        // import, and any dialog it opens, has run before the caller asserts.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- logs ----

    private void writeLogs() throws Exception {
        // falha_nativa.txt holds only whitespace and is expected to be left out of the dialog.
        // exit_reasons.txt is short and is shown whole.
        write(new File(files, "falha_nativa.txt"), " \n".getBytes());
        // 1200 header characters, then 3000 more; only that last 3000 ("x" times 2992 plus "FIM
        // JAVA") is expected, so the tail cut must drop exactly the header.
        write(new File(files, "falha_java.txt"), ("CABECA".repeat(200) + "x".repeat(2992) + "FIM JAVA").getBytes());
        write(new File(files, "exit_reasons.txt"), "motivo 6\n".getBytes());
        // 3000 characters of INICIO, then 7000 more; the dialog is expected to show exactly the
        // last 7000, labelled "(final)". pc32_009.log is an older run and must not appear.
        write(new File(files, "pc32_012.log"), ("INICIO".repeat(500) + "y".repeat(6993) + "FIM RUN").getBytes());
        write(new File(files, "pc32_009.log"), "sessão antiga".getBytes());
    }

    @Test
    public void logsShowTheTailsOfTheFilesTheyName() throws Exception {
        writeLogs();
        Fixtures.home().showLogs();
        String shown = latest();
        assertTrue(shown.contains("--- falha_java.txt ---\n" + "x".repeat(2992) + "FIM JAVA\n"));
        assertFalse(shown.contains("CABECA"));
        assertFalse(shown.contains("falha_nativa.txt"));
        assertTrue(shown.contains("--- exit_reasons.txt ---\nmotivo 6\n"));
        assertTrue(shown.contains("--- pc32_012.log (final) ---\n" + "y".repeat(6993) + "FIM RUN"));
        assertFalse(shown.contains("INICIO"));
        assertFalse(shown.contains("sessão antiga"));

        // A run numbered with fewer than three digits is shown under its own name.
        write(new File(files, "pc32_13.log"), "FIM 13".getBytes());
        Fixtures.home().showLogs();
        assertTrue(latest().contains("--- pc32_13.log (final) ---\nFIM 13"));
    }

    @Test
    public void sendSharesTheLogsThroughTheProviderAndItServesNothingElse() throws Exception {
        writeLogs();
        write(new File(files, "segredo.txt"), "não".getBytes());
        BsfHomeActivity home = Fixtures.home();
        home.showLogs();
        tap(dialog(BsfIdioma.t("REGISTROS")), BsfIdioma.t("ENVIAR"));

        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<String> names = new ArrayList<>();
        ContentResolver resolver = ctx.getContentResolver();
        for (Uri u : send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)) {
            assertEquals("content", u.getScheme());
            assertEquals(ctx.getPackageName() + ".logs", u.getAuthority());
            String name = u.getLastPathSegment();
            names.add(name);
            // Each shared URI is a content URI of this package's ".logs" authority, and its bytes
            // must equal the file of the same name in the files dir.
            assertArrayEquals(name, read(new File(files, name)), served(u));
        }
        // The exact order is checked. inicio.txt and logcat.txt are not written by this test, yet
        // they must be in the files dir for the read above, and falha_nativa.txt is sent even
        // though the dialog omits it.
        assertEquals(Arrays.asList("pc32_012.log", "inicio.txt", "falha_nativa.txt", "falha_java.txt",
                "exit_reasons.txt", "logcat.txt"), names);

        Uri run = Uri.parse("content://" + ctx.getPackageName() + ".logs/pc32_012.log");
        try (Cursor c = resolver.query(run, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)).endsWith("-pc32_012.log"));
            assertEquals(new File(files, "pc32_012.log").length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // A name outside the shared set, an encoded "../" path, and a run log that does not exist
        // must each give FileNotFoundException on open and a cursor with no rows on query.
        for (String other : new String[]{"segredo.txt", "..%2Fsegredo.txt", "pc32_099.log"}) {
            Uri u = Uri.parse("content://" + ctx.getPackageName() + ".logs/" + other);
            try {
                served(u);
                fail("served " + other);
            } catch (FileNotFoundException expected) {
            }
            try (Cursor c = resolver.query(u, null, null, null, null)) {
                assertEquals(0, c.getCount());
            }
        }
    }

    /**
     * The bytes the provider serves for u. Read through the descriptor itself: closing the
     * ParcelFileDescriptor needs java.io opened to Robolectric, which this build does not do.
     */
    private byte[] served(Uri u) throws Exception {
        ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(u, "r");
        try (InputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            return BsfBridge.readFully(in);
        }
    }

    // ---- packaged defaults ----

    @Test
    public void defaultsExportAsLinesAndApplyWithoutOverwriting() throws Exception {
        SharedPreferences naruto = ctx.getSharedPreferences("naruto", Context.MODE_PRIVATE);
        SharedPreferences pad = ctx.getSharedPreferences("pad_settings", Context.MODE_PRIVATE);
        // The path holds a backslash, a tab and a newline, so the export's escaping is checked.
        naruto.edit().putInt("xv_fps", 1).putBoolean("xv_hdr", true).putLong("jogado", 5_000_000_000L)
                .putString("gameDirectory", "a\\b\tc\nd").commit();
        pad.edit().putFloat("scale", 0.75f).commit();
        BsfPadrao.exporta(ctx);
        String lines = new String(read(new File(files, "config_atual.txt")), StandardCharsets.UTF_8);
        // One line per key: file, key, a type letter (s, l, i, b, f), then the value, all
        // tab-separated and sorted by key. The backslash is written as \\ and the tab and newline
        // as \t and \n.
        assertEquals("naruto\tgameDirectory\ts\ta\\\\b\\tc\\nd\n"
                + "naruto\tjogado\tl\t5000000000\n"
                + "naruto\txv_fps\ti\t1\n"
                + "naruto\txv_hdr\tb\ttrue\n"
                + "pad_settings\tscale\tf\t0.75\n", lines);

        // Those lines as the packaged defaults, on a phone where only xv_fps was already chosen.
        naruto.edit().clear().putInt("xv_fps", 2).commit();
        pad.edit().clear().commit();
        byte[] packagedSave = sav(32, "padrão ");
        // The packaged config gets a comment line and an xv_dof line whose int value "dois" is not
        // a number. The asserts below expect that line to be skipped without stopping the others.
        Context packaged = withAssets("# comentário\n" + lines + "naruto\txv_dof\ti\tdois\n", packagedSave);
        BsfPadrao.aplica(packaged);
        assertEquals(2, naruto.getInt("xv_fps", 0));
        assertTrue(naruto.getBoolean("xv_hdr", false));
        assertEquals(5_000_000_000L, naruto.getLong("jogado", 0));
        assertEquals("a\\b\tc\nd", naruto.getString("gameDirectory", null));
        assertEquals(0.75f, pad.getFloat("scale", 0), 0f);
        assertFalse(naruto.contains("xv_dof"));
        assertEquals("#SAV", new String(read(save), 0, 4, StandardCharsets.US_ASCII));

        // Applied once only.
        naruto.edit().clear().commit();
        BsfPadrao.aplica(packaged);
        assertTrue(naruto.getAll().isEmpty());
    }

    /** The app's context reading bsf/padrao/config.txt and DBXV.sav from a package the test makes. */
    private Context withAssets(String config, byte[] sav) throws Exception {
        File apk = new File(ctx.getCacheDir(), "padrao.apk");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            // Entries sit under assets/ so that, once the zip is added as an asset path, they open
            // as bsf/padrao/config.txt and bsf/padrao/DBXV.sav.
            z.putNextEntry(new ZipEntry("assets/bsf/padrao/config.txt"));
            z.write(config.getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("assets/bsf/padrao/DBXV.sav"));
            z.write(sav);
        }
        AssetManager assets = new AssetManager();
        // addAssetPath returns 0 when the path could not be added, so a non-zero value means the
        // zip was accepted.
        assertTrue(assets.addAssetPath(apk.getPath()) != 0);
        return new ContextWrapper(ctx) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }
}
