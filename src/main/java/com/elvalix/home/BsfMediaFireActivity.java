/*
 * Opens a MediaFire file page in a WebView so the user can finish any site check, then returns the
 * file's direct link with the session's user agent, cookies and page URL as the activity result.
 * onCreate validates the page URL and takes the file id from its path, and ehDownload uses that id
 * to judge every candidate link. Candidates arrive through main-frame navigation, a script that
 * reads the page's download button after each load, and the WebView download listener. All three
 * go through captura, which accepts only the first valid link and finishes. Main-frame navigation
 * off https MediaFire hosts is blocked.
 */
package com.elvalix.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartetra.port.ui.XvStyle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BsfMediaFireActivity extends Activity {

    /**
     * Intent extra carrying the page URL to open; the same value is returned as the referer.
     */
    static final String EXTRA_PAGINA = "page";
    /** URL direta do arquivo (download{N}.mediafire.com). */
    static final String EXTRA_URL = "url";

    /** Headers da sessão repassados ao download. */
    static final String EXTRA_UA = "ua";
    static final String EXTRA_COOKIE = "cookie";
    static final String EXTRA_REFERER = "referer";

    private WebView web;
    private TextView aviso;
    private String pagina, arquivo;
    /**
     * Set once a result has been returned, so later candidates and button scripts do nothing.
     */
    private boolean devolvido;

    /**
     * Captures the alphanumeric id from paths such as /file/abc123/name.zip, giving abc123; a
     * slash must follow the id.
     */
    private static final Pattern ARQUIVO =
            Pattern.compile("^/(?:file|file_premium)/([A-Za-z0-9]+)/");

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // durante a espera não deixa o celular apagar a tela
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pagina = getIntent().getStringExtra(EXTRA_PAGINA);
        Uri pg = pagina == null ? null : Uri.parse(pagina);
        Matcher m = (pg == null || pg.getPath() == null)
                ? null : ARQUIVO.matcher(pg.getPath());
        // Without an https page that passes BsfDownload.paginaMediafire and carries a file id, no
        // link could be checked, so the activity ends cancelled before building any view.
        if (pg == null
                || !"https".equals(pg.getScheme()) || !BsfDownload.paginaMediafire(pagina)
                || m == null || !m.find()) {
            // nada com o que validar a captura: melhor sumir do que carregar às cegas
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        arquivo = m.group(1);
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(0xFF000000);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackground(XvStyle.panel(this, 0xF0, 0f));
        top.setPadding((int) (14 * dp), (int) (6 * dp), (int) (8 * dp), (int) (6 * dp));
        aviso = XvStyle.body(this, BsfIdioma.t(
                        "Liberar o download no MediaFire. Se aparecer uma verificação do site, conclua aqui; o app continua o download sozinho."),
                12f, 0xFFF5F7FF);
        top.addView(aviso, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView voltar = BsfUi.slant(this, BsfIdioma.t("VOLTAR"), false, v -> finish());
        voltar.setTextSize(11f);
        top.addView(voltar);
        raiz.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        web = new WebView(this);
        WebSettings st = web.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        // File and content access are off and mixed content is refused, while script and DOM
        // storage stay on for the site's pages.
        st.setAllowFileAccess(false);
        st.setAllowContentAccess(false);
        st.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Cookies, including third-party ones, are kept so captura can read them and hand them to
        // the download.
        cm.setAcceptThirdPartyCookies(web, true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Subframe navigations are left to the WebView without any host check.
                if (!r.isForMainFrame()) return false;
                String u = r.getUrl().toString();
                // A main-frame jump to the file's direct link is handed to captura and never
                // loaded here.
                if (ehDownload(u)) {
                    captura(u);
                    return true;
                }
                String h = r.getUrl().getHost() == null ? "" : r.getUrl().getHost().toLowerCase();
                boolean site = "https".equals(r.getUrl().getScheme())
                        && (h.equals("mediafire.com") || h.endsWith(".mediafire.com"));
                return !site; // fora do site: bloqueia a navegação
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                Uri u = Uri.parse(url);
                String h = u.getHost() == null ? "" : u.getHost().toLowerCase();
                // The button script runs only on hosts ending in mediafire.com and only while no
                // result has been returned.
                if (!h.endsWith("mediafire.com") || devolvido) return;
                v.evaluateJavascript(
                        "(function(){var a=document.getElementById('downloadButton');"
                                + "return a?(a.href||a.getAttribute('href')):null;})()",
                        res -> {
                            if (res == null || "null".equals(res)) return;
                            String lnk = res.replaceAll("^\"|\"$", "").replace("\\u0026", "&");
                            if (lnk.startsWith("http")) captura(lnk);
                        });
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                if (!r.isForMainFrame()) {
                    return;
                }
                // Only main-frame failures change the banner text; failed images or scripts leave
                // it alone.
                aviso.setText(BsfIdioma.t(
                        "O MediaFire não abriu. Confira a conexão e tente de novo; o que já foi baixado continua guardado."));
            }
        });
        // se o botão virar download direto, captura aqui
        web.setDownloadListener((u, ua, cd, mime, len) -> captura(u));
        // Weight 1 with zero height makes the WebView fill the space under the banner.
        raiz.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(raiz);
        // Loading starts after the client and download listener are set, so the first navigation
        // is already watched.
        web.loadUrl(pagina);
    }

    /**
     * Link direto do arquivo: https, host download{N}.mediafire.com e caminho com o id do arquivo.
     */
    private boolean ehDownload(String u) {
        Uri x = Uri.parse(u);
        String h = x.getHost() == null ? "" : x.getHost().toLowerCase();
        // The host must be the whole of "download" plus optional digits plus ".mediafire.com", so
        // download.mediafire.com also passes; the id must appear as a full path segment.
        return "https".equals(x.getScheme()) && h.matches("download[0-9]*\\.mediafire\\.com")
                && x.getPath() != null && x.getPath().contains("/" + arquivo + "/");
    }

    /** Devolve o link direto e os dados da sessão para o download. */
    private void captura(String u) {
        // One-shot: the button, a redirect and the download listener may all fire, and only the
        // first accepted link is returned. Only the file's direct link (ehDownload) is accepted.
        if (devolvido || u == null || !ehDownload(u)) return;
        devolvido = true;
        // Stops the WebView loading the accepted link itself.
        if (web != null) web.stopLoading();
        CookieManager cm = CookieManager.getInstance();
        // Cookies are flushed, then those for the link and for the main site are joined; "a=1" and
        // "b=2" give "a=1; b=2", and if both are null the cookie extra is null.
        cm.flush();
        String ck = cm.getCookie(u);
        // junta o cookie do link com o do site mediafire
        String ckSite = cm.getCookie("https://www.mediafire.com/");
        if (ckSite != null && !ckSite.isEmpty()) {
            ck = ck == null || ck.isEmpty() ? ckSite : ck + "; " + ckSite;
        }
        Intent r = new Intent()
                .putExtra(EXTRA_URL, u)
                .putExtra(EXTRA_UA, web != null ? web.getSettings().getUserAgentString() : null)
                .putExtra(EXTRA_COOKIE, ck)
                .putExtra(EXTRA_REFERER, pagina);
        // The result carries the link, user agent, cookies and original page URL for the caller's
        // download.
        setResult(RESULT_OK, r);
        finish();
    }

    /** Voltar navega dentro da própria página antes de fechar a espera. */
    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and closes the activity only when there is
        // nothing left to go back to.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed and cleared, so captura and onBackPressed see null afterwards.
        if (web != null) {
            web.stopLoading();
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
