/*
 * Checks a web page for a newer app version and, if one is announced, shows a dialog offering to
 * open its download link. conferir runs at most once per process and may swap the page URL for one
 * read from a test file. It then fetches on a background thread through ler, which turns the HTML
 * into text and pulls the version, link and notes out of a marked block. maior decides whether
 * that version is newer, and mostrar builds the dialog on the UI thread.
 */
package com.elvalix.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BsfAtualizacao {
    static final String PAGINA = "https://atualizacoes.example/xenoverse-atualizacao/";
    /**
     * Set before the fetch starts, so later calls in the same process return at once even when the
     * fetch fails or finds nothing.
     */
    private static boolean conferido;
    /**
     * Captures everything after the heading, with or without accents, up to the first line
     * starting with FIM or else the end of the text; the lazy group makes the first FIM end the
     * block.
     */
    private static final Pattern BLOCO = Pattern.compile(
            "XENOVERSE\\s+ATUALIZA[CÇ][AÃ]O(.*?)(?:\\n\\s*FIM\\b|$)",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Takes the dotted number after "versão:" at a line start and drops an optional v, so "Versão:
     * v1.4.2" yields "1.4.2".
     */
    private static final Pattern VERSAO = Pattern.compile("(?im)^\\s*vers[aã]o\\s*:\\s*v?([0-9]+(?:\\.[0-9]+)*)");
    private static final Pattern LINK = Pattern.compile("(?im)^\\s*link\\s*:\\s*(https?://\\S+)");
    /**
     * The s flag lets the capture run to the end of the block, so any lines after the notes field
     * become part of the notes.
     */
    private static final Pattern NOVIDADES = Pattern.compile("(?is)^\\s*novidades\\s*:\\s*(.*)", Pattern.MULTILINE);

    private BsfAtualizacao() {
    }

    static void conferir(BsfHomeActivity activity) {
        if (conferido) return;
        conferido = true;
        String atual = activity.versionName();
        String pagina = PAGINA;
        // A URL in this file replaces the update page, for testing
        try {
            File teste = new File(activity.getExternalFilesDir(null), "atualizacao_teste.url");
            if (teste.isFile()) {
                String link = new String(Files.readAllBytes(teste.toPath()), StandardCharsets.UTF_8).trim();
                if (link.startsWith("http")) pagina = link;
            }
        } catch (Exception ignored) {
        }
        String url = pagina;
        // The network read happens off the main thread, and only the dialog is posted back through
        // runOnUiThread.
        new Thread(() -> {
            Aviso aviso = null;
            try {
                aviso = ler(url);
            } catch (Throwable erro) {
                Log.i("BsfAtualizacao", "sem aviso: " + erro);
            }
            Aviso encontrado = aviso;
            if (encontrado != null && maior(encontrado.versao, atual)) {
                activity.runOnUiThread(() -> mostrar(activity, encontrado, atual));
            }
        }, "atualizacao").start();
    }

    private static void mostrar(Activity activity, Aviso aviso, String atual) {
        // The activity may have closed while the fetch was running.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        StringBuilder mensagem = new StringBuilder();
        mensagem.append(BsfIdioma.t("Nova versão disponível:")).append(' ')
                .append(aviso.versao).append('\n')
                .append(BsfIdioma.t("Você tem a versão")).append(' ')
                .append(atual).append('.');
        if (!aviso.novidades.isEmpty()) {
            mensagem.append("\n\n").append(aviso.novidades);
        }
        mensagem.append("\n\n").append(BsfIdioma.t("O jogo e os saves continuam no celular."));
        BsfUi.message(activity, BsfIdioma.t("NOVA ATUALIZAÇÃO"), mensagem.toString(),
                BsfIdioma.t("BAIXAR"), () -> {
                    try {
                        // If no app can open the link, the catch shows the link as a toast
                        // instead.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aviso.link)));
                    } catch (Exception e) {
                        BsfUi.toast(activity, aviso.link);
                    }
                }, BsfIdioma.t("DEPOIS"));
    }

    static Aviso ler(String pagina) throws Exception {
        HttpURLConnection conexao = (HttpURLConnection) new URL(pagina).openConnection();
        conexao.setConnectTimeout(8000);
        conexao.setReadTimeout(12000);
        conexao.setInstanceFollowRedirects(true);
        conexao.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 15) "
                + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Mobile Safari/537.36");
        conexao.setRequestProperty("Cache-Control", "no-cache");
        if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conexao.disconnect();
            return null;
        }
        String html;
        try (InputStream entrada = conexao.getInputStream()) {
            ByteArrayOutputStream saida = new ByteArrayOutputStream();
            byte[] bloco = new byte[16384];
            int lido;
            // Reading stops once at least 4 MiB is collected, so the text can exceed that by up to
            // one 16 KiB chunk.
            while ((lido = entrada.read(bloco)) > 0 && saida.size() < 4 * 1024 * 1024) {
                saida.write(bloco, 0, lido);
            }
            // Bytes are decoded as UTF-8 whatever charset the page declares.
            html = new String(saida.toByteArray(), StandardCharsets.UTF_8);
        }
        html = html.replaceAll("(?is)<(script|style)\\b.*?</\\1>", " ");
        // Line breaks and closing block tags become <br>, which fromHtml turns into newlines (a
        // literal newline there would become a space), so the line-anchored field patterns find
        // each field at a line start.
        html = html.replaceAll("(?i)<br\\s*/?>", "<br>")
                .replaceAll("(?i)</(p|div|li|h[1-6])>", "<br>");
        String texto = Html.fromHtml(html, 0).toString().replace('\u00A0', ' ');
        Matcher bloco = BLOCO.matcher(texto.replace("\r", ""));
        if (!bloco.find()) return null;
        String conteudo = bloco.group(1);
        Matcher versao = VERSAO.matcher(conteudo);
        Matcher link = LINK.matcher(conteudo);
        // A block without both a version and a link counts as no notice.
        if (!versao.find() || !link.find()) return null;
        String novidades = "";
        Matcher notas = NOVIDADES.matcher(conteudo);
        if (notas.find()) {
            novidades = notas.group(1)
                    .replaceAll("[ \\t]+", " ")
                    .replaceAll("\\n\\s*\\n+", "\n")
                    .trim();
        }
        // Notes are cut to 900 characters plus an ellipsis to keep the dialog short.
        if (novidades.length() > 900) novidades = novidades.substring(0, 900) + "…";
        return new Aviso(versao.group(1), link.group(1), novidades);
    }

    /**
     * Drops anything after the first hyphen, then compares the dotted parts numerically, treating
     * missing parts as 0. For "1.10" against "1.9-beta", the parts [1,10] and [1,9] differ at
     * index 1 and 10 > 9, so the result is true. "1.2" against "1.2.0" returns false.
     */
    static boolean maior(String nova, String atual) {
        String[] a = nova.split("-")[0].split("\\.");
        String[] b = atual.split("-")[0].split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? num(a[i]) : 0;
            int y = i < b.length ? num(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    /**
     * Non-digits are stripped first, so "3rc" gives 3, while an empty or overlong result throws
     * and counts as 0.
     */
    private static int num(String valor) {
        try {
            return Integer.parseInt(valor.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * versao and link come from the matched fields; novidades is empty when the page has no notes.
     */
    static final class Aviso {
        final String versao;
        final String link;
        final String novidades;

        Aviso(String versao, String link, String novidades) {
            this.versao = versao;
            this.link = link;
            this.novidades = novidades;
        }
    }
}
