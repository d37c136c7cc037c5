/*
 * Records diagnostics in the app's external files directory and, when the app has all-files
 * access, also in a folder under the shared Download directory. mark appends a timestamped line
 * tagged with the process name and pid to the start file in both places. newSection trims that
 * file and opens a new block with device details. install hooks the default uncaught-exception
 * handler and exports both folder paths as environment variables. captureLogcat dumps recent
 * logcat output to a file and copies it to the mirror folder. Every file write goes through
 * append, which ignores any failure.
 */
package com.solsarex.port;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.system.Os;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Grava marcas de inicio, falhas Java e o logcat na pasta externa da app e, quando permitido, numa copia em Download.
 **/
final class Diag {

    /**
     * These file names are also the names LogProvider serves, so renaming one here changes what
     * can be shared.
     */
    static final String LOGCAT = "logcat.txt", START = "inicio.txt", JAVA = "falha_java.txt", NATIVE = "falha_nativa.txt";

    /**
     * Guarded under the class lock so a second install call does not wrap the handler around
     * itself and record each crash twice.
     */
    private static boolean installed;

    private Diag() {
    }

    /**
     * Returns the mirror folder only when all-files access is granted and the folder exists or can
     * be created; any error from the check counts as no access. Callers treat null as "no mirror".
     */
    static File mirror() {
        try {
            if (Environment.isExternalStorageManager()) {
                File d = new File(Environment.getExternalStorageDirectory(), "Download/Xenoverse-diagnostico");
                if (d.isDirectory() || d.mkdirs()) return d;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Opens the file in append mode, so each call adds to the end; a null directory is simply
     * skipped.
     */
    private static void append(File d, String file, String text) {
        if (d == null) return;
        try (FileOutputStream o = new FileOutputStream(new File(d, file), true)) {
            o.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Produces lines shaped like "dd/MM HH:mm:ss.SSS [process pid] message". Being synchronized
     * keeps concurrent callers in this process from interleaving their writes.
     */
    static synchronized void mark(Context ctx, String message) {
        String line = new SimpleDateFormat("dd/MM HH:mm:ss.SSS", Locale.US).format(new Date())
                + " [" + processName() + " " + android.os.Process.myPid() + "] " + message + "\n";
        Log.i("mk9diag", message);
        // A null context still lets the line reach logcat and the mirror.
        append(ctx != null ? ctx.getExternalFilesDir(null) : null, START, line);
        append(mirror(), START, line);
    }

    /**
     * ctx must not be null here, because it is dereferenced directly.
     */
    static void newSection(Context ctx) {
        for (File d : new File[]{ctx.getExternalFilesDir(null), mirror()}) if (d != null) {
            File f = new File(d, START);
            // A start file over 262144 bytes (256 KiB) is deleted before the header is written, so
            // the new section begins a fresh file.
            if (f.length() > 256 * 1024) f.delete();
        }
        mark(ctx, "======== launcher 0.1.46-teste (146) ========\n" + device());
    }

    static synchronized void install(Context ctx) {
        if (installed) return;
        installed = true;
        // The handler keeps the application context instead of the caller's context, which may be
        // short-lived.
        Context app = ctx.getApplicationContext();
        // The previous handler is captured before replacement, so the platform's normal crash
        // handling still runs after the report is written.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Everything inside is caught so that a failure while recording never prevents
            // forwarding to the previous handler.
            try {
                StringWriter s = new StringWriter();
                e.printStackTrace(new PrintWriter(s));
                String text = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.US).format(new Date())
                        + " [" + processName() + "] versao 0.1.46-teste"
                        + ", thread " + t.getName() + "\n" + s + "\n";
                append(app.getExternalFilesDir(null), JAVA, text);
                append(mirror(), JAVA, text);
                mark(app, "FALHA JAVA: " + e);
            } catch (Throwable ignored) {
            }
            if (previous != null) previous.uncaughtException(t, e);
        });
        // Informa ao codigo nativo onde gravar os seus proprios relatorios.
        try {
            File diag = app.getExternalFilesDir(null);
            if (diag != null) Os.setenv("PC32_DIAG_DIR", diag.getAbsolutePath(), true);
            File mirror = mirror();
            if (mirror != null) Os.setenv("PC32_DIAG_MIRROR", mirror.getAbsolutePath(), true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Application.getProcessName exists from API 28; on any error the placeholder "?" is used.
     */
    static String processName() {
        try {
            return Application.getProcessName();
        } catch (Throwable ignored) {
        }
        return "?";
    }

    static String device() {
        StringBuilder s = new StringBuilder();
        s.append("aparelho: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append("), Android ").append(Build.VERSION.RELEASE)
                .append(" API ").append(Build.VERSION.SDK_INT).append('\n');
        // SoC fields exist only from API 31 (S), so older devices omit this line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            s.append("SoC: ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL).append('\n');
        s.append("hardware: ").append(Build.HARDWARE).append(", placa ").append(Build.BOARD)
                .append(", ABIs ").append(String.join(" ", Build.SUPPORTED_ABIS)).append('\n');
        // Counts lines starting with "processor" as cores, keeps only the first Features line, and
        // collects distinct CPU part values in sorted order. For example, eight processor lines
        // with two distinct part values give "8 nucleos" and a two-element set. If reading fails,
        // the exception text is written instead.
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line, features = null;
            Set<String> parts = new TreeSet<>();
            int cores = 0;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("processor")) cores++;
                else if (line.startsWith("Features") && features == null) features = line.substring(line.indexOf(':') + 1).trim();
                else if (line.startsWith("CPU part")) parts.add(line.substring(line.indexOf(':') + 1).trim());
            }
            s.append("CPU: ").append(cores).append(" nucleos, partes ").append(parts)
                    .append(", ARMv8.2: ").append(NarutoActivity.cpuHasV82()).append('\n')
                    .append("recursos: ").append(features).append('\n');
        } catch (Throwable e) {
            s.append("CPU: ").append(e).append('\n');
        }
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // Takes the first three lines of /proc/meminfo as they appear, without parsing them.
            s.append("memoria: ").append(r.readLine()).append(", ").append(r.readLine()).append(", ").append(r.readLine()).append('\n');
        } catch (Throwable ignored) {
        }
        // trim drops the final newline so mark does not end up with a blank line.
        return s.toString().trim();
    }

    static void captureLogcat(File diagDir) {
        if (diagDir == null) return;
        try {
            // -d dumps the buffer and exits, -t 4000 limits the dump to the last 4000 lines, and
            // stderr is merged so errors land in the file too.
            Process p = new ProcessBuilder("logcat", "-d", "-v", "time", "-t", "4000").redirectErrorStream(true).start();
            try (InputStream in = p.getInputStream(); FileOutputStream out = new FileOutputStream(new File(diagDir, LOGCAT))) {
                byte[] buf = new byte[64 * 1024];
                int n;
                long total = 0;
                // The limit is checked after each read, so up to one extra 64 KiB chunk can be
                // written. For example, at 4190000 bytes (below the 4194304 limit) another full
                // chunk is still written.
                while ((n = in.read(buf)) > 0 && total < (4 << 20)) { // guarda de 4 MiB
                    out.write(buf, 0, n);
                    total += n;
                }
            }
            // Ends logcat if it is still running because the cap stopped the reading early.
            p.destroy();
            File mirror = mirror();
            if (mirror != null) Files.copy(new File(diagDir, LOGCAT).toPath(),
                    new File(mirror, LOGCAT).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable e) {
            // The logcat file is overwritten on success, but on failure the error is appended to
            // whatever is already there.
            append(diagDir, LOGCAT, "logcat: " + e + "\n");
        }
    }
}
