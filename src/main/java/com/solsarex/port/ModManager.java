/*
 * Manages game mods kept as folders under the app's external "mods" directory, along with helpers
 * for the game's save file. A mod is usable once its folder holds a pack folder (data, dataN or
 * datapN): bundled mods are unpacked from APK assets, and user mods are extracted from a chosen
 * .zip. Both paths extract into a hidden ".tmp" sibling first, delete the old folder and then
 * rename, so a failed extraction never leaves a half-filled mod folder under its final id.
 * enabledFolders joins the paths of mods that are switched on in SharedPreferences and ready. The
 * save helpers check the "#SAV" header, rewrite its owner bytes, make timestamped backups and
 * replace files through a ".novo" temp file.
 */
package com.solsarex.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Mods seguem o formato do PC: uma pasta chamada data, datap1, datap2...
 * dentro de mods/<id>/.
 */
final class ModManager {
    /**
     * Part of the ".pronto-N" marker name. A marker with a different number doesn't count, so
     * changing this makes bundled mods that are already unpacked report not ready and get unpacked
     * again.
     */
    private static final int BUNDLED_VERSION = 1;
    /**
     * Preference key prefix: the switch for a mod is stored under KEY_ON plus its id, for example
     * "mod_on_migatte".
     */
    static final String KEY_ON = "mod_on_";

    /**
     * Describes one mod. The id is also its folder name under root, and name and detail are the
     * text shown for it.
     */
    static final class Mod {
        final String id;
        final String name;
        final String detail;
        final boolean bundled; // vem empacotado no APK, desempacota sob demanda

        Mod(String id, String name, String detail, boolean bundled) {
            this.id = id;
            this.name = name;
            this.detail = detail;
            this.bundled = bundled;
        }
    }

    // Mods que já vêm juntos no APK.
    static final Mod[] BUNDLED = new Mod[] {
            new Mod("migatte", "Goku Migatte no Gokui", "O Goku (GT) com o visual do Instinto Superior.", true),
    };

    static final long SAVE_SIZE = 210816L;
    /**
     * Eight ASCII bytes that adopt copies into bytes 8 to 15 of a save header.
     */
    private static final byte[] OWNER = "oocecexu".getBytes(StandardCharsets.US_ASCII);

    private ModManager() {
    }

    static File root(Context ctx) {
        return new File(ctx.getExternalFilesDir(null), "mods");
    }

    static File folder(Context ctx, String id) {
        return new File(root(ctx), id);
    }

    /**
     * The match is case-insensitive because the name is lowercased first. "data", "DATA2" and
     * "datap1" match; "datap" and "data_x" do not, because the optional group needs at least one
     * digit.
     */
    static boolean isPackFolder(String name) {
        return name.toLowerCase(Locale.ROOT).matches("data(p?\\d+)?");
    }

    /**
     * Only direct subfolders are checked. Loose files named like a pack folder don't count.
     */
    private static boolean hasPackFolder(File dir) {
        File[] kids = dir.listFiles();
        if (kids != null) {
            for (File k : kids) {
                if (k.isDirectory() && isPackFolder(k.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only folders starting with "user_" that hold a pack folder are listed, sorted by file name.
     * The shown name comes from mod.json's "name" and falls back to the text after "user_" when
     * that file is missing or not valid JSON.
     */
    static List<Mod> imported(Context ctx) {
        List<Mod> out = new ArrayList<>();
        File[] kids = root(ctx).listFiles();
        if (kids == null) {
            return out;
        }
        Arrays.sort(kids);
        for (File k : kids) {
            if (k.getName().startsWith("user_") && hasPackFolder(k)) {
                String name = k.getName().substring("user_".length());
                try {
                    name = new JSONObject(readText(new File(k, "mod.json"))).optString("name", name);
                } catch (Exception ignored) {
                }
                out.add(new Mod(k.getName(), name, "Importado por você.", false));
            }
        }
        return out;
    }

    /**
     * A user mod is ready as soon as a pack folder exists. A bundled mod needs the marker file,
     * which unpackBundled creates only after the rename succeeds, so an interrupted unpack leaves
     * it not ready.
     */
    static boolean ready(Context ctx, Mod m) {
        File dir = folder(ctx, m.id);
        if (!m.bundled) {
            return hasPackFolder(dir);
        }
        return new File(dir, ".pronto-" + BUNDLED_VERSION).isFile();
    }

    /**
     * The asset "mods/<id>.zip" is extracted with an empty prefix, so only its top-level pack
     * folders are kept.
     */
    static void unpackBundled(Context ctx, Mod m) throws IOException {
        File dir = folder(ctx, m.id);
        File tmp = new File(root(ctx), "." + m.id + ".tmp");
        deleteRecursively(tmp);
        try (InputStream in = ctx.getAssets().open("mods/" + m.id + ".zip")) {
            unzip(in, tmp, "");
        }
        deleteRecursively(dir);
        if (!tmp.renameTo(dir)) {
            throw new IOException("não foi possível preparar a pasta do mod");
        }
        new File(dir, ".pronto-" + BUNDLED_VERSION).createNewFile();
    }

    // Índice do caractere onde começa a pasta data* num path relativo, ou -1.
    private static int packAt(String path) {
        String[] parts = path.split("/");
        int at = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            if (isPackFolder(parts[i])) {
                return at;
            }
            at += parts[i].length() + 1;
        }
        return -1;
    }

    /**
     * The Uri is opened twice. The first pass stops at the first entry under a pack folder and
     * takes everything before that folder as the prefix, and the second pass extracts only entries
     * under that prefix. Pack folders at other depths are ignored. The returned display name is
     * the file name without a case-insensitive ".zip" ending, or "mod" when name is null.
     */
    static String importZip(Context ctx, Uri uri, String name) throws IOException {
        String prefix = null;
        try (ZipInputStream probe = new ZipInputStream(
                new BufferedInputStream(ctx.getContentResolver().openInputStream(uri)))) {
            ZipEntry e;
            while ((e = probe.getNextEntry()) != null) {
                String n = e.getName().replace('\\', '/');
                int at = packAt(n);
                if (at >= 0) {
                    prefix = n.substring(0, at);
                    break;
                }
            }
        }
        if (prefix == null) {
            throw new IOException("o .zip não tem a pasta do pacote (data, datap1, datap2, datap3...) que os mods do Xenoverse de PC trazem");
        }
        String nameNoExt = name == null ? "mod" : name.replaceAll("(?i)\\.zip$", "");
        String id = idFor(nameNoExt);
        File tmp = new File(root(ctx), "." + id + ".tmp");
        deleteRecursively(tmp);

        int files;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            files = unzip(in, tmp, prefix);
        }
        // An empty extraction removes the temp folder here, so no empty mod is left behind.
        if (files == 0) {
            deleteRecursively(tmp);
            throw new IOException("nenhum arquivo dentro da pasta do pacote");
        }
        JSONObject meta = new JSONObject();
        try {
            meta.put("name", nameNoExt);
        } catch (Exception ignored) {
        }
        // mod.json is written into the temp folder before the rename, so imported() reads this
        // name once the folder appears under its final id.
        try (OutputStream out = new FileOutputStream(new File(tmp, "mod.json"))) {
            out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
        }
        File dir = folder(ctx, id);
        deleteRecursively(dir);
        if (!tmp.renameTo(dir)) {
            throw new IOException("não foi possível guardar o mod");
        }
        return nameNoExt;
    }

    /**
     * Each run of disallowed characters becomes one underscore, so "Goku SSJ (v2)" gives
     * "user_Goku_SSJ_v2_". The result is cut to 60 characters, so long names that share their
     * first characters share an id and replace each other on import.
     */
    static String idFor(String name) {
        String id = "user_" + name.replaceAll("[^A-Za-z0-9._-]+", "_");
        return id.length() > 60 ? id.substring(0, 60) : id;
    }

    static void remove(Context ctx, Mod m) {
        deleteRecursively(folder(ctx, m.id));
    }

    // Pastas dos mods marcados e prontos, separadas por |.
    static String enabledFolders(Context ctx, SharedPreferences prefs) {
        StringBuilder sb = new StringBuilder();
        List<Mod> all = new ArrayList<>(imported(ctx));
        all.addAll(Arrays.asList(BUNDLED));
        for (Mod m : all) {
            if (prefs.getBoolean(KEY_ON + m.id, false) && ready(ctx, m)) {
                sb.append(sb.length() == 0 ? "" : "|").append(folder(ctx, m.id).getAbsolutePath());
            }
        }
        return sb.toString();
    }

    /**
     * Returns how many files were written, not counting folders. Entries outside keepPrefix are
     * skipped, and so is anything whose first remaining segment isn't a pack folder; slash <= 0
     * also drops top-level files and paths starting with '/'.
     */
    private static int unzip(InputStream in, File dest, String keepPrefix) throws IOException {
        byte[] buf = new byte[1 << 16];
        int files = 0;
        String root = dest.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in, 1 << 16))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                String rel = e.getName().replace('\\', '/');
                if (!rel.startsWith(keepPrefix)) {
                    continue;
                }
                rel = rel.substring(keepPrefix.length());
                int slash = rel.indexOf('/');
                if (slash <= 0 || !isPackFolder(rel.substring(0, slash))) {
                    continue; // só o pacote que o jogo lê, o resto fica de fora
                }
                File out = new File(dest, rel);
                // Compares canonical paths against dest plus a separator, so an entry with ".."
                // that would land outside dest stops the whole extraction with an error.
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("caminho inválido no .zip: " + e.getName().replace('\\', '/'));
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (OutputStream os = new FileOutputStream(out)) {
                    for (int n; (n = zin.read(buf)) > 0; ) {
                        os.write(buf, 0, n);
                    }
                }
                files++;
            }
        }
        return files;
    }

    static File saveFile(Context ctx) {
        return new File(new File(ctx.getExternalFilesDir(null), "SteamCloud"), "DBXV.sav");
    }

    // Regrava os 8 bytes de dono no offset 8 de um save com cabeçalho #SAV.
    static byte[] adopt(byte[] b) {
        if (b.length >= 16 && b[0] == '#' && b[1] == 'S' && b[2] == 'A' && b[3] == 'V') {
            System.arraycopy(OWNER, 0, b, 8, 8);
        }
        return b;
    }

    static boolean looksLikeSave(byte[] b) {
        return b.length >= 16 && b[0] == '#' && b[1] == 'S' && b[2] == 'A' && b[3] == 'V';
    }

    /**
     * Returns null and copies nothing when there's no save. The copy is named like the save with
     * ".antes-" and a yyyyMMdd-HHmmss stamp appended, and it goes through write, so it uses the
     * same ".novo" temp step.
     */
    static File backupSave(File f) throws IOException {
        if (!f.isFile()) {
            return null;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File backup = new File(f.getParentFile(), f.getName() + ".antes-" + stamp);
        try (InputStream in = new FileInputStream(f)) {
            write(in, backup);
        }
        return backup;
    }

    // O backup mais recente na pasta do save, se tiver.
    static File latestBackup(File save) {
        File newest = null;
        File[] kids = save.getParentFile() == null ? null : save.getParentFile().listFiles();
        if (kids == null) {
            return null;
        }
        for (File k : kids) {
            if (k.getName().toUpperCase(Locale.ROOT).startsWith("DBXV.SAV.ANTES-")
                    && (newest == null || k.getName().compareTo(newest.getName()) > 0)) {
                newest = k;
            }
        }
        return newest;
    }

    /**
     * The data is written in full to "<dest>.novo" before dest is deleted and the temp is renamed.
     * If the old file can't be deleted, the temp is removed and dest stays as it was.
     */
    static void write(InputStream in, File dest) throws IOException {
        File dir = dest.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("não foi possível criar " + dir);
        }
        File tmp = new File(dest.getPath() + ".novo");
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[1 << 15];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        if (dest.exists() && !dest.delete()) {
            tmp.delete();
            throw new IOException("não foi possível trocar " + dest.getName());
        }
        if (!tmp.renameTo(dest)) {
            throw new IOException("não foi possível gravar " + dest.getName());
        }
    }

    /**
     * Reading stops after the first chunk that pushes the size past cap, so the result can be up
     * to one 32 KiB buffer longer than cap. A null stream gives an empty array.
     */
    static byte[] readAll(InputStream in, int cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1 << 15];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            if (out.size() > cap) {
                break;
            }
        }
        return out.toByteArray();
    }

    static String readText(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return new String(readAll(in, 1 << 20), StandardCharsets.UTF_8);
        }
    }

    /**
     * Works for a plain file or a missing path as well, since listFiles returns null for those.
     * Children are deleted before their parent because a folder must be empty to be removed.
     */
    static void deleteRecursively(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteRecursively(k);
            }
        }
        f.delete();
    }
}
