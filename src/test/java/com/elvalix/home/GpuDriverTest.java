/*
 * Exercises the GPU driver job end to end. A zip holding meta.json and the named library is built
 * in the cache dir and handed to the home screen as a faked document-picker result. The tests then
 * check the naruto preference gpu_driver, GpuDrivers.installed and the folder under
 * BsfBridge.driverRoot. The @Before hook makes Robolectric report an arm64-v8a phone whose
 * system-on-chip maker is QTI; the last test switches the maker to reach the other case. Results
 * of an import are awaited with Fixtures.await instead of being asserted straight after the picker
 * returns.
 */
package com.elvalix.home;

import static com.solsarex.port.Fixtures.await;
import static com.solsarex.port.Fixtures.dialog;
import static com.solsarex.port.Fixtures.tap;
import static com.solsarex.port.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.solsarex.port.BsfBridge;
import com.solsarex.port.Fixtures;
import com.solsarex.port.GpuDrivers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The home screen's DRIVER DA GPU job on an arm64 phone that takes custom drivers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class GpuDriverTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences naruto = ctx.getSharedPreferences("naruto", Context.MODE_PRIVATE);

    @Before
    public void phoneThatTakesCustomDrivers() {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        ShadowBuild.setSystemOnChipManufacturer("QTI");
        Fixtures.storage();
    }

    @Test
    public void importedDriverIsListedSelectedAndRemovedBackToTheSystemDriver() throws Exception {
        BsfHomeActivity home = Fixtures.home();
        importZip(home, driverZip("Vk Lab v9", "Lab build", "vulkan.ad.so"));
        // The folder, and so the stored choice, is the driver's name with spaces turned into
        // underscores: "Vk Lab v9" becomes Vk_Lab_v9.
        await(() -> "Vk_Lab_v9".equals(naruto.getString("gpu_driver", null)));
        assertTrue(text(dialog()).contains(BsfIdioma.t("Driver instalado: ") + "Vk Lab v9"));
        assertTrue(text(dialog()).contains("Lab build"));
        assertTrue(home.prefs().summary().endsWith("Vk Lab v9"));

        tap(home.getWindow().getDecorView(), BsfIdioma.t("DRIVER DA GPU"));
        // The list shows the name in capitals, and the selected driver carries a check mark after
        // two spaces.
        assertNotNull(Fixtures.find(dialog(), "VK LAB V9  ✓"));
        tap(dialog(), BsfIdioma.t("REMOVER"));
        tap(dialog(), "VK LAB V9");
        // Removing the selected driver sets the choice back to the empty string, deletes its
        // folder, and switches the summary to the system driver.
        assertEquals("", naruto.getString("gpu_driver", null));
        assertTrue(GpuDrivers.installed(ctx).isEmpty());
        assertFalse(new File(BsfBridge.driverRoot(ctx), "Vk_Lab_v9").exists());
        assertTrue(home.prefs().summary().endsWith(BsfIdioma.t("SISTEMA")));
    }

    @Test
    public void zipWithoutADriverIsRefusedWithItsMessage() throws Exception {
        // The key starts out present and empty, so the final assert can show that two failed
        // imports leave it exactly so.
        naruto.edit().putString("gpu_driver", "").apply();
        BsfHomeActivity home = Fixtures.home();
        File noMeta = zip("leia.zip", "leia.txt", "oi");
        File noLib = zip("semlib.zip", "meta.json", "{\"name\":\"X\",\"libraryName\":\"x.so\"}");
        for (File z : new File[]{noMeta, noLib}) {
            importZip(home, z);
            View picker = dialog();
            // Waits for the picker dialog to be replaced by the result dialog before reading its
            // text.
            await(() -> dialog() != picker);
            String shown = text(dialog());
            assertTrue(shown, shown.contains(BsfIdioma.t("Não deu para instalar o driver: ")));
            // The refusal names what was missing: meta.json when the zip has no metadata, and the
            // library name in brackets when meta.json points at a file the zip lacks.
            assertTrue(shown, shown.contains(z == noMeta ? "meta.json" : "(x.so)"));
        }
        assertTrue(GpuDrivers.installed(ctx).isEmpty());
        String[] left = BsfBridge.driverRoot(ctx).list();
        assertTrue(left == null || left.length == 0);
        assertEquals("", naruto.getString("gpu_driver", null));
    }

    @Test
    public void aDriverNameNeverReachesOutsideItsFolder() throws Exception {
        File keep = new File(ctx.getFilesDir(), "guardar.txt");
        assertTrue(keep.createNewFile());
        // "..", "." and a dot-leading name would otherwise address the parent folder, the driver
        // root itself, or a hidden entry. Each must still come back through find under its own
        // folder, and a file in the files dir must survive.
        for (String n : new String[]{"..", ".", ".oculto"}) {
            GpuDrivers.Driver d = GpuDrivers.install(ctx, Uri.fromFile(driverZip(n, "", "l.so")));
            assertEquals(d.folder, GpuDrivers.find(ctx, d.folder).folder);
        }
        assertTrue(keep.exists());
    }

    @Test
    public void firstStartPicksTheLastGen8AmongNonExperimentalDrivers() throws Exception {
        // C and D contain Gen8 and F does too but is marked experimental. The pick is expected to
        // be D_Gen8_v2, the later of the two that qualify.
        installAll("B plain", "C Gen8", "D Gen8 v2", "E plain", "F Gen8 experimental");
        Fixtures.home();
        await(() -> naruto.contains("gpu_driver"));
        assertEquals("D_Gen8_v2", naruto.getString("gpu_driver", null));

        // Without a Gen8 driver the first non-experimental one is kept.
        for (String f : new String[]{"C_Gen8", "D_Gen8_v2", "F_Gen8_experimental"}) GpuDrivers.remove(ctx, f);
        // "A test" is experimental through its description only. B_plain is still chosen although
        // A sorts before it.
        GpuDrivers.install(ctx, Uri.fromFile(driverZip("A test", "Experimental build", "l.so")));
        naruto.edit().remove("gpu_driver").apply();
        Fixtures.home();
        await(() -> naruto.contains("gpu_driver"));
        assertEquals("B_plain", naruto.getString("gpu_driver", null));

        // A phone with another GPU keeps the system driver.
        ShadowBuild.setSystemOnChipManufacturer("Mali");
        naruto.edit().remove("gpu_driver").apply();
        Fixtures.home();
        await(() -> naruto.contains("gpu_driver"));
        assertEquals("", naruto.getString("gpu_driver", null));
    }

    // ---- helpers ----

    /** DRIVER DA GPU → IMPORTAR .ZIP → the file picker returns the zip. */
    private void importZip(BsfHomeActivity home, File zip) {
        tap(home.getWindow().getDecorView(), BsfIdioma.t("DRIVER DA GPU"));
        tap(dialog(), BsfIdioma.t("IMPORTAR .ZIP"));
        // Unlike the save import, this picker is read with getNextStartedActivity, and the result
        // is delivered without idling the looper; callers wait with await or dialog().
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
    }

    private void installAll(String... names) throws Exception {
        for (String n : names) GpuDrivers.install(ctx, Uri.fromFile(driverZip(n, "", "l.so")));
    }

    private File driverZip(String name, String description, String lib) throws Exception {
        // Spaces become underscores in the zip's file name. The library entry holds the three
        // bytes ELF, and description goes into meta.json as given.
        return zip(name.replace(' ', '_') + ".zip",
                "meta.json", "{\"name\":\"" + name + "\",\"description\":\"" + description
                        + "\",\"libraryName\":\"" + lib + "\"}",
                lib, "ELF");
    }

    /** A zip of name/content pairs, all at its root. */
    private File zip(String file, String... entries) throws Exception {
        File f = new File(ctx.getCacheDir(), file);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // Entries are read as name, content pairs, so an odd count would run past the end of
            // the array.
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes("UTF-8"));
                z.closeEntry();
            }
        }
        return f;
    }
}
