package com.elvalix.home;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Download e instalação dos arquivos do jogo:
 * HttpURLConnection (com retomada por Range) e java.util.zip.
 *
 * Onde baixar, o SHA‑256 e o tamanho vêm de um download.properties
 * dentro dos assets.
 *
 * O pacote é um ZIP com o jogo (DBXV.exe e suas pastas), instalado
 * na pasta do jogo no armazenamento externo.
 */
final class BsfDownload {

    private static final String TAG = "BsfDownload";
    private static final String UA = "Mozilla/5.0 Xenoverse-Android";
    /** Espaço livre exigido a mais que o necessário (~512 MiB). */
    private static final long MARGEM = 512L * 1024 * 1024;
    private static final int BUF = 256 * 1024;

    private BsfDownload() {}

    static final class Info {
        String id = "xenoverse-pc";
        long size;
        long extractedSize;
        String sha256 = "";
        String url = "";
        String fallbackUrl = "";
        /** Pasta, relativa ao armazenamento interno, deste jogo. */
        String folder = "DRAGON BALL XENOVERSE";

        boolean configurado() {
            return url != null && !url.trim().isEmpty();
        }
    }

    /** Lê download.properties. Ausência do arquivo vira Info padrão (desligado). */
    static Info info(Context ctx) {
        Info i = new Info();
        Properties p = new Properties();
        // Arquivo de teste na pasta do app, se existir, tem prioridade sobre o dos assets.
        File teste = new File(ctx.getExternalFilesDir(null), "download_teste.properties");
        // A test file in the app folder takes precedence. Any read failure returns the defaults
        // with an empty url, so configurado() is false.
        try (InputStream in = teste.isFile()
                ? new FileInputStream(teste) : ctx.getAssets().open("bsf/download.properties")) {
            // The reader makes the file UTF-8, not the ISO-8859-1 that Properties.load uses for a
            // byte stream.
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "sem download.properties", e);
            return i;
        }
        i.id = p.getProperty("id", i.id).trim();
        i.size = num(p.getProperty("size"));
        i.extractedSize = num(p.getProperty("extracted_size"));
        // Lowercase, because the computed digest is written with lowercase %02x.
        i.sha256 = p.getProperty("sha256", "").trim().toLowerCase();
        i.url = p.getProperty("url", "").trim();
        i.fallbackUrl = p.getProperty("fallback_url", "").trim();
        String folder = p.getProperty("folder", "").trim();
        if (!folder.isEmpty()) i.folder = folder;
        return i;
    }

    private static long num(String s) {
        try {
            // A missing or malformed number becomes 0, which the rest of the class treats as an
            // unknown size.
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** <armazenamento interno>/Android/data/<app>/files/download/<id>.zip.part */
    static File arquivoParcial(Context ctx, Info info) {
        File dir = new File(ctx.getExternalFilesDir(null), "download");
        dir.mkdirs();
        return new File(dir, info.id + ".zip.part");
    }

    /** Pasta do jogo no armazenamento externo. */
    static File pastaDoJogo(Info info) {
        return new File(Environment.getExternalStorageDirectory(), info.folder);
    }

    /**
     * Espaço livre na pasta do jogo. Sobe até um diretório que exista: a pasta
     * do jogo pode ainda não ter sido criada.
     */
    static long livre(File dir) {
        File d = dir;
        while (d != null && !d.exists()) d = d.getParentFile();
        // No existing ancestor reports 0 free bytes.
        if (d == null) return 0;
        return new StatFs(d.getAbsolutePath()).getAvailableBytes();
    }

    /**
     * Espaço necessário antes de começar: resto do ZIP + extração + margem.
     */
    static long precisa(Info info, long jaBaixado) {
        // Without extracted_size, 5% over the ZIP is assumed. For a 4 GiB ZIP with 1 GiB already
        // downloaded: 3 GiB + 4.2 GiB + 512 MiB.
        long extraido = info.extractedSize > 0 ? info.extractedSize : (long) (info.size * 1.05);
        // Math.max keeps the remainder at zero if the partial file is larger than the configured
        // size.
        return Math.max(0, info.size - jaBaixado) + extraido + MARGEM;
    }

    /** Progresso para a tela: fase atual, bytes e velocidade. */
    interface Progresso {
        void progresso(String fase, long feito, long total, double mbPorSegundo);
    }

    /** Sinaliza cancelamento/pausa a meio do download. */
    static final class Pausado extends IOException {
        /**
         * An IOException subclass so it passes through the throws clauses, but every catch must
         * handle it first or it gets wrapped as a plain error.
         */
        Pausado() { super("pausado"); }
    }

    /** Cancelamento do usuário no download; mantém o parcial para continuar depois. */
    static final class Cancelar {
        /**
         * Volatile so a flag set from another thread is seen by the loop that calls confere().
         */
        volatile boolean sim;
        void confere() throws Pausado {
            if (sim) throw new Pausado();
        }
    }

    /** Cabeçalhos de sessão (user agent, cookie, referer) obtidos no navegador. */
    static final class Sessao {
        final String ua;
        final String cookie;
        final String referer;

        Sessao(String ua, String cookie, String referer) {
            this.ua = ua;
            this.cookie = cookie;
            this.referer = referer;
        }
    }

    /** Indica se o link é uma página de arquivo do MediaFire. */
    static boolean paginaMediafire(String link) {
        String h = Uri.parse(link).getHost();
        h = h == null ? "" : h.toLowerCase();
        return (h.equals("mediafire.com") || h.endsWith(".mediafire.com"))
                && (link.contains("/file/") || link.contains("/file_premium/"));
    }

    /**
     * O MediaFire não entregou o arquivo direto: a página indicada precisa
     * ser aberta no navegador para liberar o download.
     */
    static final class PrecisaNavegador extends IOException {
        final String pagina;

        PrecisaNavegador(String pagina) {
            super(BsfIdioma.t("O MediaFire pediu para liberar o download neste aparelho."));
            this.pagina = pagina;
        }
    }

    /** Baixa o ZIP continuando de onde parou (cabeçalho Range). */
    static long baixar(Info info, File tmp, Progresso cb, Cancelar cancel,
                       String direto, Sessao sessao) throws IOException {
        // Tenta primeiro o link já liberado no navegador; se falhar, cai para
        // os links configurados e, enfim, pede o navegador.
        PrecisaNavegador pedido = null;
        IOException ultimo = null;
        // The released link is tried first. Pausado always propagates, so a cancel never falls
        // through to the other sources.
        if (direto != null) {
            try {
                // The browser page to reopen is the session referer, or the configured url when
                // there is no session.
                return baixarDireto(direto, info.size, tmp, cb, cancel, sessao,
                        sessao != null ? sessao.referer : info.url);
            } catch (Pausado e) {
                throw e;
            } catch (PrecisaNavegador e) {
                pedido = e;
            } catch (IOException e) {
                ultimo = e;
                Log.w(TAG, "falhou o link liberado", e);
            }
        }

        java.util.ArrayList<String> fontes = new java.util.ArrayList<>();
        fontes.add(info.url);
        if (!info.fallbackUrl.isEmpty() && !info.fallbackUrl.equals(info.url)) {
            fontes.add(info.fallbackUrl);
        }
        for (String origem : fontes) {
            try {
                String linkDireto;
                try {
                    linkDireto = paginaMediafire(origem)
                            ? resolver(origem, sessao)
                            : origem;
                } catch (Pausado e) {
                    throw e;
                } catch (IOException e) {
                    // Any failure while resolving a page becomes a request to open that page in
                    // the browser.
                    throw new PrecisaNavegador(origem);
                }
                return baixarDireto(linkDireto, info.size, tmp, cb, cancel, sessao,
                        paginaMediafire(origem) ? origem : null);
            } catch (Pausado e) {
                throw e;
            } catch (PrecisaNavegador e) {
                Log.w(TAG, "MediaFire pediu o navegador: " + origem);
                // The first browser request is kept, and after the loop it wins over the last plain
                // error.
                if (pedido == null) pedido = e;
            } catch (IOException e) {
                Log.w(TAG, "falhou " + origem, e);
                ultimo = e;
            }
        }
        if (pedido != null) throw pedido;
        throw ultimo != null ? ultimo
                : new IOException(BsfIdioma.t("Endereço de download não configurado nesta versão."));
    }

    private static long baixarDireto(String urlInicial, long esperado, File tmp,
                           Progresso cb, Cancelar cancel, Sessao sessao,
                           String paginaMediafire)
            throws IOException {
        long jaTem = tmp.isFile() ? tmp.length() : 0;
        // When esperado is 0 the size is unknown, and neither this trim nor the overflow checks
        // below apply.
        if (esperado > 0 && jaTem > esperado) {
            // Lixo maior que o arquivo inteiro: recomeça do zero.
            tmp.delete();
            jaTem = 0;
        }
        // A partial file already at the configured size is returned without opening any
        // connection.
        if (esperado > 0 && jaTem == esperado) return jaTem;

        URL url = new URL(urlInicial);
        HttpURLConnection con = abrir(url, jaTem, sessao);
        int codigo = con.getResponseCode();
        if (codigo == 416 && esperado <= 0 && jaTem > 0) {
            // Sem tamanho configurado, o servidor não tem mais nada depois do que já foi
            // baixado: o arquivo parcial está completo.
            con.disconnect();
            return jaTem;
        }
        // A missing Content-Type becomes the text "null", which matches neither HTML check.
        String tipo = String.valueOf(con.getContentType()).toLowerCase();
        // These responses from a MediaFire page mean it served HTML instead of the file. They are
        // handled before the generic status check so they become a browser request and not an HTTP
        // error.
        if (paginaMediafire != null
                && (codigo == 403 || codigo == 404 || tipo.contains("text/html"))) {
            con.disconnect();
            throw new PrecisaNavegador(paginaMediafire);
        }
        if (codigo != 200 && codigo != 206) {
            con.disconnect();
            throw new IOException(BsfIdioma.t("Download indisponível (HTTP ") + codigo
                    + BsfIdioma.t("). Tente novamente ou atualize o aplicativo."));
        }
        if (tipo.contains("text/html")) {
            // Alguns endereços podem liberar uma página em vez do ZIP; não
            // confundir isso com download corrompido.
            con.disconnect();
            throw new IOException(BsfIdioma.t("O link retornou uma página, não o ZIP do jogo."));
        }
        // A faixa pedida precisa ter começado exatamente onde o arquivo está.
        // Se o servidor "continuar" de outro ponto, acrescentar o corpo geraria
        // um ZIP silenciosamente corrompido enquanto o tamanho final ainda bate.
        long iniciouEm = 0;
        if (codigo == 206) {
            String faixa = con.getHeaderField("Content-Range");
            Matcher inicio = Pattern.compile("bytes (\\d+)-").matcher(faixa == null ? "" : faixa);
            if (!inicio.find()) {
                con.disconnect();
                throw new IOException(BsfIdioma.t("Resposta de retomada inválida."));
            }
            iniciouEm = Long.parseLong(inicio.group(1));
            if (iniciouEm != jaTem) {
                con.disconnect();
                throw new IOException(BsfIdioma.t("Resposta de retomada inválida."));
            }
        }
        if (esperado <= 0) {
            long tamanhoAnunciado = con.getContentLengthLong();
            // A 206 Content-Length counts only the remaining bytes, so the start is added back:
            // with 300 MB on disk and 700 MB announced, the expected total becomes 1000 MB.
            if (tamanhoAnunciado > 0) esperado = tamanhoAnunciado + iniciouEm;
        } else if (codigo == 200 && con.getContentLengthLong() > 0
                && con.getContentLengthLong() != esperado) {
            con.disconnect();
            throw new IOException(BsfIdioma.t("O link não retornou o pacote completo esperado."));
        }
        long total = iniciouEm;
        try (InputStream in = new BufferedInputStream(con.getInputStream(), BUF);
             RandomAccessFile out = new RandomAccessFile(tmp, "rw")) {
            // Escreve a partir do início confirmado da faixa (zero num 200).
            out.setLength(iniciouEm);
            out.seek(iniciouEm);
            byte[] b = new byte[BUF];
            // Because marco starts at 0, the first block reports at once. Speed is only recomputed
            // over windows longer than 0.8 s, so reports in between repeat the last value, and the
            // first reports show 0.
            long lastT = System.nanoTime(), lastB = total, marco = 0;
            double vel = 0;
            int n;
            while ((n = in.read(b)) > 0) {
                // Cancellation is checked before each write. Pausado is rethrown unwrapped below,
                // and the partial file stays on disk so the next call resumes from its length.
                cancel.confere();
                out.write(b, 0, n);
                total += n;
                if (esperado > 0 && total > esperado) {
                    // Mais bytes que o esperado: não é o arquivo certo.
                    throw new IOException(BsfIdioma.t("Download maior que o esperado."));
                }
                // Progresso a no máximo ~4x/segundo: senão o throughput vira
                // ruído e a tela redesenha a cada bloco de 256 KB.
                long t = System.nanoTime();
                if (t - marco > 250_000_000L) {
                    if ((t - lastT) / 1.0e9 > 0.8) {
                        vel = (total - lastB) / ((t - lastT) / 1.0e9);
                        lastT = t;
                        lastB = total;
                    }
                    marco = t;
                    cb.progresso("Baixando", total, esperado, vel);
                }
            }
        } catch (Pausado e) {
            throw e;
        } catch (IOException e) {
            throw new IOException(BsfIdioma.t("Conexão interrompida. Toque em baixar para continuar."), e);
        } finally {
            con.disconnect();
        }
        // O fluxo pode terminar antes do tamanho esperado: trata como
        // interrupção para o usuário continuar o download.
        if (esperado > 0 && total != esperado) {
            throw new IOException(BsfIdioma.t("Conexão interrompida. Toque em baixar para continuar."));
        }
        return total;
    }

    /** Abre um GET aceitando só HTTPS; redireciona até 8 hops (CDN etc.). */
    private static HttpURLConnection abrir(URL url, long jaTem, Sessao sessao)
            throws IOException {
        for (int hop = 0; hop < 8; hop++) {
            // Checked on every hop, so a redirect to plain http is refused. The only exception is
            // plain http to 127.0.0.1.
            if (!"https".equals(url.getProtocol())
                    && !("http".equals(url.getProtocol())
                    && "127.0.0.1".equals(url.getHost()))) {
                throw new IOException(BsfIdioma.t("O download precisa usar HTTPS."));
            }
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Redirects are followed by hand so each hop passes the scheme check and gets its own
            // decision on cookies.
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(20_000);
            con.setReadTimeout(60_000);
            con.setRequestProperty("User-Agent",
                    sessao != null && sessao.ua != null ? sessao.ua : UA);
            // Evita surpresa de gzip transparente ao comparar tamanhos.
            con.setRequestProperty("Accept-Encoding", "identity");
            String host = url.getHost() == null ? "" : url.getHost().toLowerCase();
            // The host must be mediafire.com or one of its subdomains; a host that only ends in
            // the same letters, such as xmediafire.com, does not match.
            if (sessao != null && (host.equals("mediafire.com")
                    || host.endsWith(".mediafire.com"))) {
                // Só vai para o domínio de origem. Repetir os cabeçalhos de uma
                // página confiável para hosts redirecionados seria vazamento de
                // segredo, não compatibilidade.
                if (sessao.cookie != null && !sessao.cookie.isEmpty())
                    con.setRequestProperty("Cookie", sessao.cookie);
                if (sessao.referer != null)
                    con.setRequestProperty("Referer", sessao.referer);
            }
            // Range is sent again on every hop, so the final server sees the same resume offset.
            if (jaTem > 0) con.setRequestProperty("Range", "bytes=" + jaTem + "-");
            int codigo = con.getResponseCode();
            // Any non-3xx status, errors included, is returned as is; the caller decides what it
            // means.
            if (codigo / 100 != 3) return con;
            String destino = con.getHeaderField("Location");
            con.disconnect();
            if (destino == null) throw new IOException(BsfIdioma.t("Redirecionamento inválido."));
            // Location may be relative, so it is resolved against the current hop's URL.
            url = new URL(url, destino);
        }
        throw new IOException(BsfIdioma.t("Redirecionamentos demais no download."));
    }

    // ---- MediaFire ---------------------------------------------------------

    /**
     * Resolve o link configurado contra o MediaFire. O link humano
     * `/file/<id>/<nome>/file` entrega uma página HTML com o link direto,
     * assinado e temporário, dentro do botão de download.
     */
    static String resolver(String link, Sessao sessao) throws IOException {
        if (!paginaMediafire(link)) return link;
        URL url = new URL(link);
        HttpURLConnection con = abrir(url, 0, sessao);
        try {
            String tipo = String.valueOf(con.getContentType()).toLowerCase();
            int codigo = con.getResponseCode();
            // A 200 that is not HTML means the redirects ended at the file itself; getURL gives
            // the last hop, since abrir opens a new connection for each hop.
            if (codigo == 200 && !tipo.contains("text/html")) {
                // Já é o arquivo: usa a URL final, depois dos redirecionamentos.
                return con.getURL().toString();
            }
            if (codigo != 200) {
                throw new IOException(BsfIdioma.t("A hospedagem não liberou o link de download."));
            }
            StringBuilder html = new StringBuilder();
            try (InputStream in = con.getInputStream()) {
                byte[] b = new byte[16 * 1024];
                int n;
                while ((n = in.read(b)) > 0) {
                    html.append(new String(b, 0, n, StandardCharsets.UTF_8));
                    // The page is capped at 4,000,000 characters.
                    if (html.length() > 4_000_000) {
                        throw new IOException(BsfIdioma.t("Página grande demais."));
                    }
                }
            }
            return linkDoMediafire(html.toString());
        } finally {
            con.disconnect();
        }
    }

    /** Extrai o CDN do atributo base64 do botão; usa o href só como último recurso. */
    static String linkDoMediafire(String html) throws IOException {
        // Three sources in order: the base64 data-scrambled-url of the button, then its href, then
        // any download CDN URL anywhere in the page.
        Matcher botao = Pattern.compile(
                "(?is)<a\\b[^>]*\\bid\\s*=\\s*['\"]downloadButton['\"][^>]*>").matcher(html);
        if (botao.find()) {
            String tag = botao.group();
            Matcher b64 = Pattern.compile(
                    "(?is)\\bdata-scrambled-url\\s*=\\s*['\"]([^'\"]+)['\"]").matcher(tag);
            if (b64.find()) {
                try {
                    String decodificado = new String(
                            Base64.decode(b64.group(1), Base64.DEFAULT), StandardCharsets.UTF_8);
                    // A decoded value that does not start with http is ignored, just like invalid
                    // base64.
                    if (decodificado.startsWith("http")) return decodificado;
                } catch (IllegalArgumentException ignorar) {
                    // Cai no href, se houver.
                }
            }
            Matcher href = Pattern.compile(
                    "(?is)\\bhref\\s*=\\s*['\"]([^'\"]+)['\"]").matcher(tag);
            if (href.find() && href.group(1).startsWith("http")) {
                // The href is read raw from HTML, so encoded ampersands in the query are turned
                // back into &.
                return href.group(1)
                        .replace("&amp;", "&")
                        .replace("&#38;", "&");
            }
        }
        // The match stops at a quote, whitespace or angle bracket, which ends the URL inside an
        // attribute or text.
        Matcher cdn = Pattern.compile("https?://download\\d*\\.mediafire\\.com/[^'\"\\s<>]+")
                .matcher(html);
        if (cdn.find()) return cdn.group().replace("&amp;", "&");
        throw new IOException(BsfIdioma.t("A hospedagem não liberou o link de download. Tente de novo mais tarde."));
    }

    // ---- Verificação -------------------------------------------------------

    /** Confere o tamanho e o SHA‑256 do ZIP inteiro, se configurado. */
    static void verificar(Info info, File arq, Progresso cb, Cancelar cancel)
            throws IOException {
        // The cheap size check runs first. Without a configured sha256 the size is the only check.
        if (info.size > 0 && arq.length() != info.size) {
            throw new IOException(BsfIdioma.t("O link não retornou o pacote completo esperado."));
        }
        if (info.sha256.isEmpty()) return;
        final MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        long feito = 0, total = arq.length(), marco = 0;
        try (InputStream in = new BufferedInputStream(new FileInputStream(arq), BUF)) {
            byte[] b = new byte[BUF];
            int n;
            while ((n = in.read(b)) > 0) {
                cancel.confere();
                md.update(b, 0, n);
                feito += n;
                // Hash progress is reported about every 32 MiB.
                if (feito - marco > 32L * 1024 * 1024) {
                    marco = feito;
                    cb.progresso("Verificando", feito, total, 0);
                }
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte x : md.digest()) hex.append(String.format("%02x", x));
        if (!hex.toString().equals(info.sha256)) {
            // Melhor apagar: o usuário força outro baixar em vez de "continuar".
            arq.delete();
            throw new IOException(BsfIdioma.t("Download corrompido. Baixe novamente; o jogo já instalado foi preservado."));
        }
    }

    // ---- Extração ----------------------------------------------------------

    /**
     * Localiza DBXV.exe em qualquer profundidade e devolve o prefixo mais curto
     * até ele (vazio se estiver na raiz).
     */
    static String prefixoDoJogo(File zip) throws IOException {
        String prefixo = null;
        try (ZipFile entrada = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> itens = entrada.entries();
                 itens.hasMoreElements(); ) {
                String nome = itens.nextElement().getName().replace('\\', '/');
                if (!nome.toLowerCase().endsWith("/dbxv.exe") && !nome.equalsIgnoreCase("dbxv.exe"))
                    continue;
                // The length of "DBXV.exe" (8) works for any letter case, because the match above
                // ignores case.
                String candidato = nome.substring(0, nome.length() - "DBXV.exe".length());
                // The shortest prefix wins: with "pack/DBXV.exe" and "pack/old/DBXV.exe" the
                // result is "pack/".
                if (prefixo == null || candidato.length() < prefixo.length()) prefixo = candidato;
            }
        }
        return prefixo;
    }

    /** Extrai o ZIP para a pasta do jogo (substituindo arquivos, não removendo extras). */
    static void extrair(File zip, File destino, Progresso cb, Cancelar cancel)
            throws IOException {
        String prefixo = prefixoDoJogo(zip);
        // Checked before anything is written, so a package without the game leaves the folder
        // untouched.
        if (prefixo == null) {
            throw new IOException(BsfIdioma.t("O pacote não contém o jogo (não tem DBXV.exe)."));
        }
        try (InputStream entrada = new BufferedInputStream(new FileInputStream(zip), BUF)) {
            extrairFluxo(entrada, zip.length(), prefixo, destino, cb, cancel);
        }
    }

    /**
     * Mesmo prefixo, lido direto de um Uri em sequência. Devolve null se o
     * jogo não aparecer ou se houver erro de leitura.
     */
    static String prefixoDoJogo(Context ctx, Uri zip) {
        // Olha só as primeiras 64 entradas.
        int escaneadas = 0;
        try (InputStream entrada = ctx.getContentResolver().openInputStream(zip);
             ZipInputStream itens = new ZipInputStream(new BufferedInputStream(entrada, BUF))) {
            for (ZipEntry ze; (ze = itens.getNextEntry()) != null; itens.closeEntry()) {
                // Only the first 64 entries are read. Unlike the File version, the first match is
                // returned, not the shortest.
                if (escaneadas++ >= 64) return null;
                String nome = ze.getName().replace('\\', '/');
                if (nome.equalsIgnoreCase("dbxv.exe")) return "";
                if (nome.toLowerCase().endsWith("/dbxv.exe"))
                    return nome.substring(0, nome.length() - "DBXV.exe".length());
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /** Extração a partir de qualquer fluxo. */
    static void extrairFluxo(InputStream entrada, long tamanhoZip, String prefixo,
                             File destino, Progresso cb, Cancelar cancel)
            throws IOException {
        final long[] lido = {0};
        // This counts compressed bytes taken from the source, so extraction progress is measured
        // against the ZIP size.
        FilterInputStream contado = new FilterInputStream(entrada) {
            @Override public int read() throws IOException {
                int b = super.read();
                if (b >= 0) lido[0]++;
                return b;
            }
            @Override public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) lido[0] += n;
                return n;
            }
        };
        destino.mkdirs();
        // Raiz canônica para barrar entradas que escapem da pasta (../).
        String raizCanon = destino.getCanonicalPath() + File.separator;
        boolean temDbxv = false;
        long ultimoCb = 0;
        try (ZipInputStream itens = new ZipInputStream(contado)) {
            byte[] b = new byte[BUF];
            String p = prefixo;
            for (ZipEntry ze; (ze = itens.getNextEntry()) != null; itens.closeEntry()) {
                cancel.confere();
                String nome = ze.getName().replace('\\', '/');
                if (p == null) {
                    // Sem prefixo conhecido: usa a pasta da primeira entrada,
                    // ou a raiz se ela estiver solta.
                    int barra = nome.indexOf('/');
                    // With no prefix given, it is the top folder of the first entry, or "" when
                    // that entry is a top-level file.
                    p = barra > 0 && !nome.toLowerCase().equals("dbxv.exe")
                            ? nome.substring(0, barra + 1) : "";
                }
                // Entries outside the prefix are skipped, and so is the prefix directory entry
                // itself.
                if (!nome.startsWith(p) || nome.length() == p.length()) continue;
                String rel = nome.substring(p.length());
                if (ze.isDirectory()) {
                    File pasta = new File(destino, rel);
                    // The separator is appended before comparing, so a sibling such as "dest2"
                    // cannot pass as being inside "dest".
                    if (!(pasta.getCanonicalPath() + File.separator).startsWith(raizCanon)) {
                        throw new IOException(BsfIdioma.t("Caminho inválido no pacote: ") + nome);
                    }
                    pasta.mkdirs();
                    continue;
                }
                File arq = new File(destino, rel);
                if (!arq.getCanonicalPath().startsWith(raizCanon)) {
                    throw new IOException(BsfIdioma.t("Caminho inválido no pacote: ") + nome);
                }
                File pai = arq.getParentFile();
                if (pai != null) pai.mkdirs();
                // Each entry is written to a side file, and the old file is removed only after the
                // new one is complete.
                File parcial = new File(arq.getPath() + ".parte");
                try (OutputStream out = new FileOutputStream(parcial)) {
                    int n;
                    while ((n = itens.read(b)) > 0) {
                        out.write(b, 0, n);
                        // Cancellation and progress come every 8 MiB of compressed input, and also
                        // at the start of each entry.
                        if (lido[0] - ultimoCb > 8L * 1024 * 1024) {
                            cancel.confere();
                            ultimoCb = lido[0];
                            // Capped at the ZIP size because buffered reads can run ahead; with an
                            // unknown size (0) there is no cap.
                            cb.progresso("Extraindo", Math.min(ultimoCb,
                                    tamanhoZip > 0 ? tamanhoZip : Long.MAX_VALUE), tamanhoZip, 0);
                        }
                    }
                }
                if (arq.exists() && !arq.delete())
                    throw new IOException(BsfIdioma.t("não foi possível substituir ") + arq.getName());
                if (!parcial.renameTo(arq))
                    throw new IOException(BsfIdioma.t("não foi possível criar ") + arq.getName());
                // DBXV.exe counts at any depth below the prefix.
                if (arq.getName().equalsIgnoreCase("DBXV.exe")) temDbxv = true;
            }
        }
        if (!temDbxv) {
            throw new IOException(BsfIdioma.t("O pacote não contém o jogo (não tem DBXV.exe)."));
        }
        // A final report at full size.
        cb.progresso("Extraindo", tamanhoZip, tamanhoZip, 0);
    }
}
