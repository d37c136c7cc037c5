package com.solsarex.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elvalix.home.BsfIdioma;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ponte que o launcher BSF usa pra falar com o APK. Os tipos que cruzam a
 * fronteira são tipos de framework (Uri, File, String, InputStream, List),
 * assim o contrato não amarra no layout interno do APK.
 */
public final class BsfBridge {

    private BsfBridge() {
    }

    /** Raiz onde os drivers de GPU ficam. */
    public static File driverRoot(Context ctx) {
        return GpuDrivers.root(ctx);
    }

    /** Marca manual no log de diagnóstico. */
    public static void mark(Context ctx, String msg) {
        // Any failure, including Errors, is swallowed so diagnostics can never break the caller.
        try {
            Diag.mark(ctx, msg);
        } catch (Throwable ignored) {
        }
    }

    /** Pasta (nome) da sessão mais recente, ou null. */
    public static String newestRun(Context ctx) {
        try {
            // getExternalFilesDir may return null. Any failure gives null, not an exception.
            List<String> d = LogProvider.newestRuns(ctx.getExternalFilesDir(null), 1);
            return d.isEmpty() ? null : d.get(0);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Captura o logcat fresco da sessão e devolve os URIs do provider
     * (sessão mais recente + arquivos soltos).
     */
    public static ArrayList<Uri> logUris(Context ctx) {
        File out = ctx.getExternalFilesDir(null);
        ArrayList<Uri> uris = new ArrayList<>();
        try {
            // The mark is written before the logcat capture.
            Diag.mark(ctx, "launcher BSF: Enviar log");
            Diag.captureLogcat(out); // logcat fresco junto (sessão fica completa)
            for (String run : LogProvider.newestRuns(out, 1))
                uris.add(LogProvider.uriFor(ctx, run));
            // Only files that exist are included. If any step throws, the URIs gathered so far are
            // still returned.
            for (String n : LogProvider.LOGS) {
                if (out != null && new File(out, n).isFile())
                    uris.add(LogProvider.uriFor(ctx, n));
            }
            // tombstone nativo, se houver
            if (out != null && new File(out, "tombstone.pb").isFile())
                uris.add(LogProvider.uriFor(ctx, "tombstone.pb"));
        } catch (Throwable ignored) {
        }
        return uris;
    }

    /**
     * Abre o chooser de apps com todos os logs anexados, assunto e texto
     * dados. Devolve false se não houver log pra enviar.
     */
    public static boolean sendLogs(android.app.Activity a, String titulo,
                                   String mensagem) {
        java.util.ArrayList<Uri> uris = logUris(a);
        // With nothing to attach, no intent is started.
        if (uris.isEmpty()) return false;
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.setType("text/plain");
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new java.util.ArrayList<Uri>(uris));
        i.putExtra(Intent.EXTRA_SUBJECT, titulo);
        i.putExtra(Intent.EXTRA_TEXT, mensagem);
        // Without this grant, the receiving app couldn't open the provider URIs.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        a.startActivity(Intent.createChooser(i, BsfIdioma.t("Enviar log")));
        return true;
    }

    /** Índice de mods como dados simples (mantém ModManager.Mod atrás da ponte). */
    public static final class ModInfo {
        public final String id;
        public final String name;
        public final String detail;
        public final boolean bundled;

        /**
         * Copies the fields at construction, so later changes to the Mod don't show here.
         */
        ModInfo(ModManager.Mod m) {
            id = m.id;
            name = m.name;
            detail = m.detail;
            bundled = m.bundled;
        }
    }

    /** Todos os mods (bundled + importados). */
    public static List<ModInfo> mods(Context ctx) {
        List<ModInfo> out = new ArrayList<>();
        try {
            // On failure, returns whatever was collected before it, possibly an empty list.
            for (ModManager.Mod m : allMods(ctx)) out.add(new ModInfo(m));
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static List<ModManager.Mod> allMods(Context ctx) {
        List<ModManager.Mod> all = new ArrayList<>();
        // Bundled mods come before imported ones, so find() returns the bundled mod when ids
        // collide.
        if (ModManager.BUNDLED != null) all.addAll(Arrays.asList(ModManager.BUNDLED));
        List<ModManager.Mod> imp = ModManager.imported(ctx);
        if (imp != null) all.addAll(imp);
        return all;
    }

    private static ModManager.Mod find(Context ctx, String id) {
        for (ModManager.Mod m : allMods(ctx)) if (m.id.equals(id)) return m;
        return null;
    }

    /** Chave de preferência do "ativo" de um mod. */
    public static String modKey(String id) {
        // Example: id "abc" gives "mod_on_abc".
        return "mod_on_" + id;
    }

    /** True se o mod já está pronto pra uso. */
    public static boolean modReady(Context ctx, String id) {
        try {
            ModManager.Mod m = find(ctx, id);
            return m != null && ModManager.ready(ctx, m);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Descompacta o mod se ainda não estiver pronto. Bloqueante. */
    public static void prepareMod(Context ctx, String id) throws Exception {
        ModManager.Mod m = find(ctx, id);
        if (m == null) throw new IOException(BsfIdioma.t("mod não encontrado: ") + id);
        // Unpacks only when the mod isn't ready yet, so repeated calls are cheap.
        if (!ModManager.ready(ctx, m)) ModManager.unpackBundled(ctx, m);
    }

    /** Importa um .zip escolhido. Devolve o id do mod. Bloqueante. */
    public static String importMod(Context ctx, Uri zipUri, String fileName) throws Exception {
        return ModManager.idFor(ModManager.importZip(ctx, zipUri, fileName));
    }

    /** Remove um mod. */
    public static void removeMod(Context ctx, String id) {
        ModManager.Mod m = find(ctx, id);
        if (m != null) ModManager.remove(ctx, m);
    }

    /** Arquivo do save. */
    public static File saveFile(Context ctx) {
        return ModManager.saveFile(ctx);
    }

    /** Último backup do save pra desfazer, ou null. */
    public static File previousSave(Context ctx) {
        try {
            return ModManager.latestBackup(ModManager.saveFile(ctx));
        } catch (Throwable t) {
            return null;
        }
    }

    /** True se os bytes parecem um save do jogo. */
    public static boolean looksLikeSave(byte[] data) {
        try {
            return ModManager.looksLikeSave(data);
        } catch (Throwable t) {
            // Fallback used only when ModManager throws: checks that the first four bytes are
            // "#SAV".
            return data != null && data.length >= 4 && data[0] == '#'
                    && data[1] == 'S' && data[2] == 'A' && data[3] == 'V';
        }
    }

    /**
     * Substitui o save pelos bytes escolhidos (adaptados via ModManager.adopt)
     * e guarda backup. Devolve o nome do backup (ou null). Bloqueante.
     */
    public static String replaceSave(Context ctx, byte[] data) throws IOException {
        File dst = ModManager.saveFile(ctx);
        // The backup is made before adopt(), so it exists even if adopting or writing fails.
        File bak = ModManager.backupSave(dst);
        byte[] adopted = ModManager.adopt(data);
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException(BsfIdioma.t("não foi possível criar ") + parent);
        // troca via tmp pra não corromper o save se a escrita morrer no meio
        File tmp = new File(dst.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(adopted);
        }
        // If rename fails, dst is overwritten directly and the tmp file is removed. That path
        // loses the protection the tmp file gave.
        if (!tmp.renameTo(dst)) {
            try (FileOutputStream fos = new FileOutputStream(dst)) {
                fos.write(adopted);
            }
            tmp.delete();
        }
        return bak == null ? null : bak.getName();
    }

    /** Lê um stream inteiro. Bloqueante. */
    public static byte[] readFully(InputStream in) throws IOException {
        // Reads until read() returns 0 or -1 and does not close the stream. The caller owns it.
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** Tamanho do arquivo de save de referência. */
    public static long saveSize() {
        return ModManager.SAVE_SIZE;
    }
}
