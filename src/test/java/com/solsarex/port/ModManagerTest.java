/*
 * Imports mod zips built on the fly and checks which entries ModManager keeps and how it names and
 * enables a mod. It also checks that bad archives are refused with an IOException. For a zip with
 * no data folder, the test also checks that nothing is left imported.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ModManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Writes a zip whose entries appear in the given order, each holding its own name as bytes; no
     * separate directory entries are added.
     */
    static File zip(File dir, String name, String... entries) throws IOException {
        File f = new File(dir, name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                z.putNextEntry(new ZipEntry(e));
                z.write(e.getBytes());
                z.closeEntry();
            }
        }
        return f;
    }

    @Test
    public void importedModWithDataFolderIsReadyAndEnabled() throws Exception {
        File z = zip(ctx.getCacheDir(), "Meu Mod.zip", "Meu Mod/data/chara/x.emb", "Meu Mod/leia.txt");
        // The returned name is "Meu Mod", which here is both the top folder and the file name
        // without .zip.
        assertEquals("Meu Mod", ModManager.importZip(ctx, Uri.fromFile(z), z.getName()));

        List<ModManager.Mod> mods = ModManager.imported(ctx);
        assertEquals(1, mods.size());
        ModManager.Mod m = mods.get(0);
        // The id adds the prefix user_ and turns the space into an underscore.
        assertEquals("user_Meu_Mod", m.id);
        assertTrue(ModManager.ready(ctx, m));
        File dir = ModManager.folder(ctx, m.id);
        assertTrue(new File(dir, "data/chara/x.emb").isFile());
        // Only the data tree is kept, lifted out of the top folder; files beside it, such as
        // leia.txt, are dropped.
        assertFalse(new File(dir, "leia.txt").exists());

        android.content.SharedPreferences p = ctx.getSharedPreferences("naruto", Context.MODE_PRIVATE);
        // A mod is switched on by a boolean stored under KEY_ON followed by its id in the naruto
        // preferences.
        p.edit().putBoolean(ModManager.KEY_ON + m.id, true).apply();
        // With one mod enabled, the result is just that mod's folder as an absolute path.
        assertEquals(dir.getAbsolutePath(), ModManager.enabledFolders(ctx, p));
    }

    @Test
    public void zipWithoutPackFolderIsRefused() throws Exception {
        // The only entry lies outside any data folder, so the import must be refused.
        File z = zip(ctx.getCacheDir(), "nada.zip", "pasta/leia.txt");
        try {
            ModManager.importZip(ctx, Uri.fromFile(z), z.getName());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("data"));
        }
        assertTrue(ModManager.imported(ctx).isEmpty());
    }

    @Test
    public void entryEscapingTheFolderStopsTheImport() throws Exception {
        // The second entry climbs two levels out of the folder it names.
        File z = zip(ctx.getCacheDir(), "mau.zip", "data/ok.txt", "data/../../fora.txt");
        try {
            ModManager.importZip(ctx, Uri.fromFile(z), z.getName());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("caminho inválido"));
        }
        // The climbing entry's file must not turn up in the mods root.
        assertFalse(new File(ModManager.root(ctx), "fora.txt").exists());
    }
}
