/*
 * Confirms an available update with the user, downloads the APK and hands it to the system
 * installer. offer shows the prompt, and its positive button starts download. download streams the
 * file on a worker thread behind a progress dialog, then returns to the UI thread to report an
 * error or call install. install either launches the installer or, without permission to install
 * packages, stores the file in pending and opens the system setting. newer, parse and plain turn
 * release data into comparable numbers and dialog text, and open configures the HTTP connections.
 */
package com.solsarex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * Confirma a atualização com o usuário, baixa o APK e abre o instalador do sistema.
 */
final class UpdateChecker {

    /**
     * Preference key where the "Pular esta" button records the version the user chose to skip.
     */
    private static final String KEY_SKIP = "update_skip_version";
    /**
     * Fixed file name under the updates folder, so each download overwrites the previous one.
     */
    static final String APK_NAME = "update.apk";

    private final Activity activity;
    private final String repo;
    private final SharedPreferences preferences;
    private boolean checked;

    /** Instalação adiada pela permissão de instalação. */
    private File pending;

    UpdateChecker(Activity activity, String repo) {
        this.activity = activity;
        this.repo = repo;
        // Private preferences file holding the skipped version.
        this.preferences = activity.getSharedPreferences("naruto", Context.MODE_PRIVATE);
    }

    /** versionName instalado. */
    private static String installedVersion(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure yields "0", so newer treats almost any remote version as newer;
            // for example, newer("1.0", "0") is true.
            return "0";
        }
    }

    /** true se a versão remota é mais nova (compara numericamente, ignorando o sufixo depois do '-'). */
    static boolean newer(String remote, String local) {
        // Drops everything from the first '-' onward, then splits on dots, so "2.0-beta" compares
        // as [2, 0].
        String[] remoteParts = remote.split("-")[0].split("\\.");
        String[] localParts = local.split("-")[0].split("\\.");
        // Missing trailing parts count as 0, so "1.2" equals "1.2.0". The first differing part
        // decides: "1.10" vs "1.9" gives 10 > 9, so true.
        for (int i = 0; i < Math.max(remoteParts.length, localParts.length); i++) {
            int remotePart = i < remoteParts.length ? parse(remoteParts[i]) : 0;
            int localPart = i < localParts.length ? parse(localParts[i]) : 0;
            if (remotePart != localPart) {
                return remotePart > localPart;
            }
        }
        // Equal versions are not newer.
        return false;
    }

    private static int parse(String part) {
        try {
            // Non-digits are stripped first, so "3rc" gives 3. A part with no digits, such as
            // "rc", becomes "" and fails to parse, and so does one too large for int; both yield
            // 0.
            return Integer.parseInt(part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void check() {}

    private static java.net.HttpURLConnection open(String url) throws Exception {
        java.net.HttpURLConnection connection =
                (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // Connect timeout of 8 s and read timeout of 15 s keep a stalled network from hanging the
        // caller's thread.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "naruto-port-updater");
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    private void offerFrom(String latest, String current, String notes, String downloadUrl, long size) {
        offer(latest, current, notes, downloadUrl, size);
    }

    void onResume() {}

    static byte[] readAll(java.io.InputStream stream) throws java.io.IOException {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        // Reads until end of stream, when read returns -1, and accumulates everything in memory.
        while ((read = stream.read(buffer)) > 0) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /** Corpo do release (markdown do GitHub) como texto simples pro alerta. */
    private static String plain(String markdown) {
        // Strips GitHub alert markers, heading hashes, quote prefixes, bold, backticks and table
        // pipes. Links keep only their text, and runs of three or more newlines collapse to one
        // blank line.
        String text = markdown.replace("\r", "")
                .replaceAll("(?m)^>\\s*\\[!\\w+\\]\\s*$", "") // > [!NOTE]
                .replaceAll("(?m)^#+\\s*", "")                 // ### titulos
                .replaceAll("(?m)^>\\s?", "")                  // prefixo de citacao
                .replaceAll("\\*\\*|`|\\|", "")                // negritos, inline code, tabelas
                .replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1") // [texto](url)
                .replaceAll("\n{3,}", "\n\n")
                .trim();
        // Caps the text for the dialog: a 1000-character body becomes its first 900 characters
        // plus an ellipsis.
        return text.length() > 900 ? text.substring(0, 900) + "\u2026" : text;
    }

    private void offer(String latest, String current, String notes, String downloadUrl, long size) {
        // Avoids showing a dialog over an activity that is already closing.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Atualização disponível: v" + latest)
                .setMessage("Você tem a v" + current + ". Seus saves e configurações continuam.\n\n"
                        + notes)
                .setPositiveButton("Atualizar", (dialog, which) -> download(latest, downloadUrl, size))
                .setNegativeButton("Depois", null)
                .setNeutralButton("Pular esta", (dialog, which) ->
                        preferences.edit().putString(KEY_SKIP, latest).apply())
                .show();
    }

    /**
     * The progress bar runs from 0 to 1000, so progress is in tenths of a percent.
     */
    private void download(String latest, String downloadUrl, long size) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * density);
        box.setPadding(pad, pad / 2, pad, 0);
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000);
        TextView info = new TextView(activity);
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        info.setText("Baixando…");
        box.addView(progress);
        box.addView(info);
        // One-element array so the button lambda can change a flag that the download thread reads.
        boolean[] cancelled = {false};

        // Not cancelable, so the only way to stop the download is the Cancelar button, which sets
        // the flag.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Baixando a v" + latest)
                .setView(box)
                .setCancelable(false)
                .setNegativeButton("Cancelar", (d, w) -> cancelled[0] = true)
                .show();

        new Thread(() -> {
            File dir = new File(activity.getExternalFilesDir(null), "updates");
            dir.mkdirs();
            File apk = new File(dir, APK_NAME);
            String error = null;
            try {
                java.net.HttpURLConnection connection = open(downloadUrl);
                // Replaces the JSON Accept header set by open, so the server sends the binary
                // file.
                connection.setRequestProperty("Accept", "application/octet-stream");
                // If the server reports no length (-1), the expected size from the caller is used.
                // If that is also 0, progress is not shown.
                long total = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : size;
                try (java.io.InputStream input = connection.getInputStream();
                     java.io.OutputStream output = new java.io.FileOutputStream(apk)) {
                    byte[] buffer = new byte[1 << 16];
                    long done = 0;
                    int read;
                    long lastTick = 0;
                    while ((read = input.read(buffer)) > 0) {
                        // The flag is checked only after each read returns, so cancelling takes
                        // effect at the next chunk. The thrown exception is caught below, and its
                        // message is suppressed because cancelled[0] is set.
                        if (cancelled[0]) {
                            throw new java.io.IOException("cancelado");
                        }
                        output.write(buffer, 0, read);
                        done += read;
                        long now = System.currentTimeMillis();
                        // Updates the UI at most about every 150 ms. Example: 5 MiB of 20 MiB
                        // gives 1000 * 5242880 / 20971520 = 250.
                        if (now - lastTick > 150 && total > 0) {
                            lastTick = now;
                            // Copy of the running total, because the lambda needs an effectively
                            // final value.
                            long doneCopy = done;
                            activity.runOnUiThread(() -> {
                                progress.setProgress((int) (1000 * doneCopy / total));
                                info.setText(String.format(java.util.Locale.ROOT,
                                        "%.1f de %.1f MB", doneCopy / 1048576.0, total / 1048576.0));
                            });
                        }
                    }
                    // When a size is known, any byte count that differs from it is reported as
                    // incomplete.
                    if (size > 0 && done != size) {
                        error = "o arquivo veio incompleto";
                    }
                }
            } catch (Throwable e) {
                // Exceptions without a message fall back to toString, so the user always sees some
                // text.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            String finalError = error;
            activity.runOnUiThread(() -> {
                dialog.dismiss();
                // A cancelled download ends silently after the progress dialog closes.
                if (cancelled[0]) {
                    return;
                }
                if (finalError != null) {
                    new AlertDialog.Builder(activity)
                            .setMessage("Não deu para baixar a atualização: " + finalError)
                            .setPositiveButton("OK", null).show();
                    return;
                }
                install(apk);
            });
        }, "update download").start();
    }

    private void install(File apk) {
        // Without the install-packages permission, the file is kept in pending and the user is
        // sent to this app's unknown-sources setting. "Agora não" clears pending.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            pending = apk;
            new AlertDialog.Builder(activity)
                    .setTitle("Permitir a instalação")
                    .setMessage("Para instalar a atualização, o Android pede para permitir que este app instale apps. Ative a opção na próxima tela e volte.")
                    .setPositiveButton("Abrir", (dialog, which) -> activity.startActivity(
                            new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    android.net.Uri.parse("package:" + activity.getPackageName()))))
                    .setNegativeButton("Agora não", (dialog, which) -> pending = null)
                    .show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Points the installer at the APK through the URI that LogProvider.uriFor builds for
        // APK_NAME, using the package-archive MIME type.
        intent.setDataAndType(LogProvider.uriFor(activity, APK_NAME),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the URI, and NEW_TASK starts it in its own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            new AlertDialog.Builder(activity)
                    .setMessage("Não deu para abrir o instalador: " + e.getMessage())
                    .setPositiveButton("OK", null).show();
        }
    }
}
