package com.solsarex.port;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Drivers Vulkan que o usuário escolhe no lugar do driver do sistema. Cada um fica em
 * drivers/<pasta>/ na área interna da app, com o meta.json e a biblioteca que vieram no .zip.
 */
public final class GpuDrivers {
    private static final String META = "meta.json";

    public static final class Driver {
        public final String name;
        public final String folder; // o id gravado em gpu_driver; "" é o driver do sistema
        public final String description;

        Driver(String name, String folder, String description) {
            this.name = name;
            this.folder = folder;
            this.description = description;
        }

        public String label() {
            return name.isEmpty() ? folder : name;
        }

        // O próprio driver diz que é experimental, no nome ou na descrição.
        public boolean experimental() {
            return (name + " " + description).toLowerCase(Locale.ROOT).contains("experimental");
        }
    }

    private GpuDrivers() {
    }

    // Área interna: a externa não deixa carregar bibliotecas.
    static File root(Context ctx) {
        return new File(ctx.getFilesDir(), "drivers");
    }

    public static Driver install(Context ctx, Uri uri) throws Exception {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            return install(ctx, in);
        }
    }

    private static Driver install(Context ctx, InputStream in) throws IOException {
        // Extracts into a hidden temp folder, checks it, then renames it to its id. Any failure
        // deletes the temp folder, so a refused zip leaves nothing behind.
        File tmp = new File(root(ctx), "." + System.nanoTime() + ".tmp");
        try {
            unzip(in, tmp);
            File meta = new File(tmp, META);
            if (!meta.isFile()) {
                throw new IOException("o .zip não é um driver de GPU (falta o meta.json)");
            }
            JSONObject j;
            try {
                j = new JSONObject(ModManager.readText(meta));
            } catch (Exception e) {
                throw new IOException("o meta.json do driver não pôde ser lido");
            }
            String name = j.optString("name", "").trim();
            String lib = j.optString("libraryName", "");
            if (name.isEmpty()) {
                throw new IOException("o meta.json do driver não tem nome");
            }
            if (lib.isEmpty() || !new File(tmp, lib).isFile()) {
                throw new IOException("o .zip não tem a biblioteca do driver (" + lib + ")");
            }
            // "Driver v1.2" becomes "Driver_v1_2"; with no dots the id can't be "..", "." or a
            // hidden folder. Importing a driver with the same name replaces it.
            String id = name.replaceAll("[^A-Za-z0-9_-]+", "_");
            File dir = new File(root(ctx), id);
            ModManager.deleteRecursively(dir);
            if (!tmp.renameTo(dir)) {
                throw new IOException("não foi possível guardar o driver");
            }
            return new Driver(name, id, j.optString("description", ""));
        } finally {
            ModManager.deleteRecursively(tmp);
        }
    }

    private static void unzip(InputStream in, File dest) throws IOException {
        String top = dest.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in, 1 << 16))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(dest, e.getName().replace('\\', '/'));
                // Same guard as ModManager.unzip: entries like "../x" would land outside dest.
                if (!out.getCanonicalPath().startsWith(top)) {
                    throw new IOException("caminho inválido no .zip: " + e.getName().replace('\\', '/'));
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    ModManager.write(zin, out); // lê só até o fim desta entrada
                }
            }
        }
    }

    // Drivers instalados, em ordem de pasta. Pastas ocultas (temporárias) e sem meta.json ficam de fora.
    public static List<Driver> installed(Context ctx) {
        List<Driver> out = new ArrayList<>();
        File[] kids = root(ctx).listFiles();
        if (kids == null) {
            return out;
        }
        Arrays.sort(kids);
        for (File k : kids) {
            if (k.getName().startsWith(".") || !k.isDirectory()) {
                continue;
            }
            try {
                JSONObject j = new JSONObject(ModManager.readText(new File(k, META)));
                out.add(new Driver(j.optString("name", "").trim(), k.getName(), j.optString("description", "")));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    public static Driver find(Context ctx, String folder) {
        if (folder == null || folder.isEmpty()) {
            return null;
        }
        for (Driver d : installed(ctx)) {
            if (d.folder.equals(folder)) {
                return d;
            }
        }
        return null;
    }

    public static void remove(Context ctx, String folder) {
        // Only an installed driver's folder is deleted, never root itself.
        if (find(ctx, folder) != null) {
            ModManager.deleteRecursively(new File(root(ctx), folder));
        }
    }

    // Drivers que acompanham o APK (assets/drivers/*.zip), instalados uma vez por versão.
    public static void installBundled(Context ctx) {
        File done = new File(root(ctx), ".embutidos-" + BuildConfig.VERSION_CODE);
        if (done.isFile()) {
            return;
        }
        String[] zips;
        try {
            zips = ctx.getAssets().list("drivers");
        } catch (IOException e) {
            return;
        }
        if (zips == null || zips.length == 0) {
            return;
        }
        for (String z : zips) {
            if (!z.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                continue;
            }
            try (InputStream in = ctx.getAssets().open("drivers/" + z)) {
                install(ctx, in);
            } catch (IOException ignored) {
                // um driver ruim não impede os outros
            }
        }
        try {
            done.createNewFile();
        } catch (IOException ignored) {
        }
    }

    // Só aparelhos arm64 carregam os drivers.
    public static boolean supported() {
        return Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a");
    }

    // GPU Adreno = SoC da Qualcomm.
    public static boolean adreno() {
        String soc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MANUFACTURER : "";
        return soc.equalsIgnoreCase("QTI") || soc.toLowerCase(Locale.ROOT).contains("qualcomm")
                || Build.HARDWARE.equalsIgnoreCase("qcom");
    }

    // Nome da GPU para o cabeçalho dos logs, tirado das propriedades do aparelho.
    public static String renderer() {
        String soc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : Build.UNKNOWN;
        if (soc == null || soc.isEmpty() || soc.equals(Build.UNKNOWN)) {
            soc = Build.HARDWARE;
        }
        return adreno() ? "Adreno (" + soc + ")" : soc;
    }
}
