/*
 * Prepares the game folder, either by downloading a package, checking it and extracting it, or by
 * extracting a zip the user picks. onCreate builds the screen in code, and estadoInicial reads the
 * partial download file to decide whether to offer a start, offer a resume or disable downloading.
 * Each job goes through iniciar and runs on one worker thread, which holds a partial wake lock and
 * reports through progresso and aviso, both of which post to the UI thread. When the job ends, the
 * result is checked and the folder is saved as gameDirectory. A shared cancel flag lets the
 * button, back and onDestroy pause the job, and the partial file is kept so the next run resumes.
 */
package com.elvalix.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gartetra.port.ui.XvStyle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Prepara a pasta do jogo: baixa o pacote de PC, confere o download e extrai — retomável,
 * com wake lock enquanto trabalha. Também aceita importar um .zip já baixado.
 */
public class BsfBaixarActivity extends Activity {

    /** Resultado devolvido quando o usuário já tem o jogo e vai escolher a pasta. */
    static final int RESULTADO_ESCOLHER_PASTA = 1;

    /**
     * Request codes that onActivityResult uses to tell the document picker result apart from the
     * browser screen result.
     */
    private static final int REQ_ZIP = 11;
    private static final int REQ_NAV = 12;

    /**
     * Loaded once in onCreate. size and extractedSize can be zero when unknown, so every size text
     * checks them before use.
     */
    private BsfDownload.Info info;
    /**
     * sessao and direto are set only by a successful REQ_NAV result and are passed to every later
     * baixar call.
     */
    private BsfDownload.Sessao sessao;
    private String direto;
    /**
     * Counts automatic browser openings. principal resets it, so each press of the button allows
     * at most one automatic opening.
     */
    private int aberturasNavegador;
    private BsfPrefs prefs;
    /**
     * Shared pause flag. The button, back and onDestroy set it, iniciar clears it at the start of
     * each job, and the same object goes to every BsfDownload step.
     */
    private final BsfDownload.Cancelar cancel = new BsfDownload.Cancelar();
    /**
     * The single worker thread. isAlive checks on it decide whether the main button pauses and
     * whether the zip picker may open.
     */
    private Thread trabalho;
    private PowerManager.WakeLock wake;

    private Barra barra;
    private TextView status, detalhe;
    private XvStyle.SlantButton principal;
    private TextView importar, jaTenho, voltar;
    private float dp;
    /**
     * Set on the UI thread once a job succeeds. After that the main button finishes with
     * RESULT_OK, and import and already-have stay disabled.
     */
    private boolean pronto;
    /**
     * Time in ms of the last progress repaint, used by progresso to throttle updates.
     */
    private long ultimoDesenho;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemBars();
        dp = getResources().getDisplayMetrics().density;
        info = BsfDownload.info(this);
        prefs = new BsfPrefs(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        FrameLayout.LayoutParams full =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Bitmap bg = null;
        // The background image is optional: if decoding fails, bg stays null and only the gradient
        // shade is drawn.
        try (InputStream in = getAssets().open("bsf/background.jpg")) {
            bg = BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {
        }
        if (bg != null) {
            ImageView bgView = new ImageView(this);
            bgView.setImageBitmap(bg);
            bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bgView.setAlpha(0.50f);
            root.addView(bgView, full);
        }
        // Darkens the background more at the top and bottom than in the middle.
        View shade = new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xB0050B18, 0x60050B18, 0xC0050B18}));
        root.addView(shade, full);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(XvStyle.panel(this, 0xAF, 16f));
        panel.setPadding((int) (22 * dp), (int) (16 * dp), (int) (22 * dp), (int) (16 * dp));
        // A clickable panel takes the taps that land on it instead of passing them to the views
        // beneath.
        panel.setClickable(true);
        panel.setElevation(16f * dp);

        XvStyle.OutlinedText title = XvStyle.title(this, BsfIdioma.t("PREPARAR DRAGON BALL XENOVERSE"), 20);
        title.gradient(0xFFFFE9A0, 0xFFFFB300, 0xFFE65100);
        panel.addView(title);
        View stripe = new View(this);
        stripe.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFB300, 0x00FFB300}));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (2 * dp));
        sp.setMargins(0, (int) (4 * dp), 0, (int) (8 * dp));
        panel.addView(stripe, sp);

        // Example: size 20e9 with no extracted size shows 20.00 GB download and 21.00 GB
        // installed, since the installed size is estimated as 5% more. When size is unknown, no
        // size text is shown.
        String sizeInfo = info.size > 0
                ? " (" + gb(info.size) + BsfIdioma.t(" GB de download, ") + gb(info.extractedSize > 0 ? info.extractedSize
                        : (long) (info.size * 1.05)) + BsfIdioma.t(" GB instalado)") : "";
        TextView body = XvStyle.body(this,
                BsfIdioma.t("Download e preparação automáticos do jogo de PC") + sizeInfo
                        + BsfIdioma.t(". O jogo fica na pasta DRAGON BALL XENOVERSE do armazenamento interno; nas próximas atualizações do app, o jogo e os saves continuam no celular."),
                12.5f, 0xFFF5F7FF);
        body.setLineSpacing(0, 1.1f);
        panel.addView(body);

        status = XvStyle.body(this, "", 14, 0xFFFFE9A0);
        status.setPadding(0, (int) (14 * dp), 0, (int) (6 * dp));
        panel.addView(status);

        barra = new Barra(this);
        panel.addView(barra, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (26 * dp)));

        detalhe = XvStyle.body(this, "", 11.5f, 0xFF9FB2D0);
        detalhe.setPadding(0, (int) (6 * dp), 0, 0);
        panel.addView(detalhe);

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        actions.setPadding(0, (int) (16 * dp), 0, 0);
        // The main button's role depends on state: it starts or resumes, pauses while work runs,
        // and finishes once pronto is set.
        principal = (XvStyle.SlantButton) BsfUi.slant(this, BsfIdioma.t("BAIXAR E PREPARAR"), true, v -> principal());
        importar = BsfUi.slant(this, BsfIdioma.t("IMPORTAR .ZIP"), false, v -> escolherZip());
        jaTenho = BsfUi.slant(this, BsfIdioma.t("JÁ TENHO O JOGO"), false, v -> {
            setResult(RESULTADO_ESCOLHER_PASTA);
            finish();
        });
        voltar = BsfUi.slant(this, BsfIdioma.t("VOLTAR"), false, v -> finish());
        // The array order sets the left-to-right order. With END gravity, principal ends up at the
        // far right.
        for (android.widget.TextView b : new android.widget.TextView[]{jaTenho, importar, voltar, principal}) {
            b.setTextSize(11.5f);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bp.leftMargin = (int) (8 * dp);
            actions.addView(b, bp);
        }
        panel.addView(actions);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The panel is 72% of screen width, capped at 820 dp. Example: 2400 px at density 2.75
        // gives 1728 px, below the 2255 px cap.
        int width = (int) Math.min(getResources().getDisplayMetrics().widthPixels * 0.72f, 820 * dp);
        root.addView(scroll, new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        estadoInicial();
    }

    private void estadoInicial() {
        // The partial file's length is the progress already saved, which lets a later run resume
        // from that point.
        File parcial = BsfDownload.arquivoParcial(this, info);
        long salvo = parcial.isFile() ? parcial.length() : 0L;
        // Three states. Not configured disables only the main button, so import and already-have
        // still work. A partial file present offers a resume. Otherwise it asks to start, using
        // precisa with 0 saved bytes.
        if (!info.configurado()) {
            status.setText(BsfIdioma.t("Endereço de download não configurado nesta versão. Use IMPORTAR .ZIP ou JÁ TENHO O JOGO."));
            principal.setEnabled(false);
            principal.setAlpha(0.45f);
            barra.set(0, "");
        } else if (salvo > 0) {
            status.setText(BsfIdioma.t("Preparação pausada. Toque em continuar para seguir de onde parou."));
            principal.setText(BsfIdioma.t("CONTINUAR DOWNLOAD"));
            // Example: 5e9 saved of 20e9 gives a bar at 0.25 labelled 25%.
            barra.set(info.size > 0 ? (float) salvo / info.size : 0f,
                    info.size > 0 ? pct(salvo, info.size) : "");
            detalhe.setText(BsfIdioma.t("Baixado: ") + gb(salvo)
                    + (info.size > 0 ? " / " + gb(info.size) : "") + " GB");
        } else {
            status.setText(BsfIdioma.t("Toque em BAIXAR E PREPARAR. Precisa de Wi-Fi e de cerca de ")
                    + gb(BsfDownload.precisa(info, 0)) + BsfIdioma.t(" GB livres."));
            barra.set(0, "");
        }
    }

    /* ---------- ações ---------- */

    private void principal() {
        // Pausing only sets the flag. The thread ends on its own, and iniciar's Pausado handler
        // re-enables the button, which stays disabled meanwhile so it can't be pressed twice.
        if (trabalho != null && trabalho.isAlive()) {
            // Com trabalho em andamento, o botão pede a pausa.
            cancel.sim = true;
            principal.setText(BsfIdioma.t("PAUSANDO…"));
            principal.setEnabled(false);
            return;
        }
        if (pronto) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Without file access a dialog is shown and nothing starts; the user must press again
        // after granting access.
        if (!temAcesso()) return;
        aberturasNavegador = 0;
        iniciarDownload();
    }

    private void iniciarDownload() {
        // Runs on the worker thread, with the steps in order. The partial file is deleted only
        // after extraction finishes, so a pause or failure at any earlier step keeps it for
        // resuming. The space check takes the bytes already saved into account.
        iniciar(() -> {
            File parcial = BsfDownload.arquivoParcial(this, info);
            long salvo = parcial.isFile() ? parcial.length() : 0L;
            long precisa = BsfDownload.precisa(info, salvo);
            if (BsfDownload.livre(BsfDownload.pastaDoJogo(info)) < precisa)
                throw new IOException(BsfIdioma.t("Espaço insuficiente: libere cerca de ") + gb(precisa)
                        + BsfIdioma.t(" GB para baixar e preparar o jogo."));
            aviso(BsfIdioma.t("Baixando o jogo…"), "");
            BsfDownload.baixar(info, parcial, this::progresso, cancel, direto, sessao);
            aviso(BsfIdioma.t("Verificando o download…"), "");
            BsfDownload.verificar(info, parcial, this::progresso, cancel);
            aviso(BsfIdioma.t("Preparando o jogo (extraindo)…"), "");
            BsfDownload.extrair(parcial, BsfDownload.pastaDoJogo(info), this::progresso, cancel);
            parcial.delete();
        });
    }

    private void escolherZip() {
        // Ignored while a job is running, because only one worker runs at a time.
        if (trabalho != null && trabalho.isAlive()) return;
        if (!temAcesso()) return;
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            // The type is left open, and the extra list narrows the picker to zip-like files,
            // including generic binary.
            i.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[]{"application/zip", "application/x-zip-compressed", "application/octet-stream"});
            startActivityForResult(i, REQ_ZIP);
        } catch (Exception e) {
            BsfUi.toast(this, BsfIdioma.t("Não deu para abrir o seletor de arquivos."));
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Browser result. On OK with a url, it stores the direct link and session headers and
        // restarts the download right away. Otherwise it only offers a retry, and the partial file
        // is kept.
        if (req == REQ_NAV) {
            String url = data == null ? null : data.getStringExtra("url");
            if (res == RESULT_OK && url != null) {
                direto = url;
                sessao = new BsfDownload.Sessao(data.getStringExtra("ua"),
                        data.getStringExtra("cookie"), data.getStringExtra("referer"));
                iniciarDownload();
            } else {
                status.setText(BsfIdioma.t("A hospedagem ainda não liberou o arquivo. Toque em tentar de novo e conclua a verificação do MediaFire; o que já foi baixado continua guardado."));
                principal.setText(BsfIdioma.t("TENTAR DE NOVO"));
            }
            return;
        }
        // Cancelled picks and empty results are ignored.
        if (req != REQ_ZIP || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        iniciar(() -> {
            // This is 0 when the provider gives no size. Then, without an extracted size, the need
            // reduces to the 256 MiB margin.
            long total = tamanhoDo(uri);
            // The need is the extracted size if known, else 105% of the zip, plus a 256 MiB margin
            // that the message leaves out. Example: a 10e9 zip gives 10.5e9 + 268435456 needed,
            // while the message shows 10.50 GB.
            long precisa = (info.extractedSize > 0 ? info.extractedSize : (long) (total * 1.05))
                    + 256L * 1024 * 1024;
            if (BsfDownload.livre(BsfDownload.pastaDoJogo(info)) < precisa)
                throw new IOException(BsfIdioma.t("Espaço insuficiente: libere cerca de ") + gb(precisa - 256L * 1024 * 1024)
                        + BsfIdioma.t(" GB para preparar o jogo."));
            aviso(BsfIdioma.t("Lendo o pacote…"), "");
            // The package is read once here to find the prefix, then opened again below for
            // extraction.
            String prefixo = BsfDownload.prefixoDoJogo(this, uri);
            aviso(BsfIdioma.t("Preparando o jogo (extraindo)…"), "");
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException(BsfIdioma.t("Não deu para ler o arquivo."));
                // Wraps the stream in a 256 KiB buffer (1 << 18 bytes).
                BsfDownload.extrairFluxo(new BufferedInputStream(in, 1 << 18), total, prefixo,
                        BsfDownload.pastaDoJogo(info), this::progresso, cancel);
            }
        });
    }

    /** Tamanho compactado do pacote escolhido — o SAF nem sempre informa, daí o zero. */
    private long tamanhoDo(Uri uri) {
        // Asks the provider for the file size. A null cursor, a missing value or any error falls
        // through to 0.
        try (Cursor c = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.SIZE},
                null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception ignored) {
        }
        return 0;
    }

    /* ---------- execução ---------- */

    private interface Tarefa {
        void rodar() throws IOException;
    }

    /**
     * Sets up the UI on the calling UI thread, then starts the worker. After the task, a folder
     * that is not a game folder or lacks data becomes an IOException. That reaches the generic
     * handler, so a bad package shows a message and a retry button.
     */
    private void iniciar(Tarefa t) {
        cancel.sim = false;
        principal.setText(BsfIdioma.t("PAUSAR"));
        principal.setEnabled(true);
        principal.setAlpha(1f);
        for (android.widget.TextView b : new android.widget.TextView[]{importar, jaTenho}) {
            b.setEnabled(false);
            b.setAlpha(0.45f);
        }
        // The wake lock is held from here until fimDoTrabalho runs on one of the end paths.
        segurar(true);
        trabalho = new Thread(() -> {
            try {
                t.rodar();
                File jogo = BsfDownload.pastaDoJogo(info);
                if (!BsfPrefs.isGameDir(jogo.getAbsolutePath()))
                    throw new IOException(BsfIdioma.t("O pacote não contém uma instalação válida."));
                final int faltando = BsfPrefs.dadosFaltando(jogo.getAbsolutePath());
                if (faltando > 0)
                    throw new IOException(BsfIdioma.t("Faltam os dados do jogo no pacote. Baixe de novo pelo app."));
                // gameDirectory is written only after both checks pass.
                prefs.p.edit().putString("gameDirectory", jogo.getAbsolutePath()).apply();
                runOnUiThread(() -> {
                    pronto = true;
                    barra.set(1f, "100%");
                    status.setText(BsfIdioma.t("Dragon Ball Xenoverse pronto para jogar."));
                    detalhe.setText(BsfIdioma.t("Instalado em ") + jogo.getAbsolutePath());
                    principal.setText(BsfIdioma.t("CONCLUIR"));
                    fimDoTrabalho();
                });
            } catch (BsfDownload.Pausado e) {
                runOnUiThread(() -> {
                    status.setText(BsfIdioma.t("Preparação pausada. Toque em continuar para seguir de onde parou."));
                    principal.setText(BsfIdioma.t("CONTINUAR DOWNLOAD"));
                    fimDoTrabalho();
                });
            } catch (BsfDownload.PrecisaNavegador e) {
                // The host needs a browser step. e.pagina is handed to BsfMediaFireActivity, whose
                // REQ_NAV result restarts the download.
                runOnUiThread(() -> {
                    fimDoTrabalho();
                    principal.setText(BsfIdioma.t("TENTAR DE NOVO"));
                    // Uma única abertura automática do navegador.
                    if (aberturasNavegador == 0) {
                        aberturasNavegador++;
                        status.setText(BsfIdioma.t("Abrindo o MediaFire para liberar o download…"));
                        // Clearing direto means a failed browser result leaves no earlier link for
                        // the next attempt.
                        direto = null;
                        startActivityForResult(new Intent(this, BsfMediaFireActivity.class)
                                .putExtra("page", e.pagina), REQ_NAV);
                    } else {
                        status.setText(BsfIdioma.t("O MediaFire ainda está bloqueando o arquivo nesta conexão. Tente mais tarde; o que já foi baixado continua guardado."));
                    }
                });
            } catch (Exception e) {
                // Any other failure shows the exception message, or a generic text when it has
                // none.
                Log.w("BsfBaixar", "falhou", e);
                runOnUiThread(() -> {
                    status.setText(e.getMessage() == null ? BsfIdioma.t("Não foi possível preparar o jogo.") : e.getMessage());
                    principal.setText(BsfIdioma.t("TENTAR DE NOVO"));
                    fimDoTrabalho();
                });
            }
        }, "baixar-jogo");
        trabalho.start();
    }

    /**
     * Runs on the UI thread from every end path. It releases the wake lock and re-enables the main
     * button; import and already-have come back only when the job did not succeed.
     */
    private void fimDoTrabalho() {
        segurar(false);
        principal.setEnabled(true);
        principal.setAlpha(1f);
        for (android.widget.TextView b : new android.widget.TextView[]{importar, jaTenho}) {
            b.setEnabled(!pronto);
            b.setAlpha(pronto ? 0.45f : 1f);
        }
    }

    /* ---------- ajudas ---------- */

    private boolean temAcesso() {
        // Returns true when access is already granted. Otherwise it shows a dialog that can open
        // the all-files settings screen, and returns false so the caller stops.
        if (BsfPrefs.hasFileAccess()) return true;
        BsfUi.message(this, BsfIdioma.t("ACESSO AOS ARQUIVOS"),
                BsfIdioma.t("O jogo fica na pasta DRAGON BALL XENOVERSE do armazenamento interno. Na próxima tela, ligue \"Permitir acesso para gerenciar todos os arquivos\" e volte."),
                BsfIdioma.t("PERMITIR"), () -> {
                    try {
                        startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception e) {
                        BsfUi.toast(this, BsfIdioma.t("Não deu para abrir a tela de permissão."));
                    }
                }, BsfIdioma.t("CANCELAR"));
        return false;
    }

    /**
     * Called from the worker thread. It repaints at most once every 200 ms, but always lets
     * through feito == total so the final value is shown.
     */
    private void progresso(String fase, long feito, long total, double bps) {
        long agora = System.currentTimeMillis();
        if (agora - ultimoDesenho < 200 && feito != total) return;
        ultimoDesenho = agora;
        // Clamped to 1, and 0 when the total is unknown.
        final float frac = total > 0 ? Math.min(1f, (float) feito / total) : 0f;
        // The phase text is matched against Baixando and Verificando; any other value is shown as
        // extracting.
        final String acao = "Baixando".equals(fase) ? BsfIdioma.t("Baixando o jogo…")
                : "Verificando".equals(fase) ? BsfIdioma.t("Verificando o download…")
                : BsfIdioma.t("Preparando o jogo (extraindo)…");
        StringBuilder sb = new StringBuilder();
        sb.append(BsfIdioma.t("Baixando".equals(fase) ? "Baixado: " : "Verificando".equals(fase) ? "Conferido: " : "Extraído: "))
                .append(gb(feito));
        if (total > 0) sb.append(" / ").append(gb(total));
        sb.append(" GB");
        if (bps > 0) {
            sb.append("  ·  ").append(String.format(Locale.getDefault(), "%.1f", bps / 1e6)).append(" MB/s");
            if (total > 0) {
                // Time left is the remaining bytes divided by the rate. Example: 3.6e9 left at 2e6
                // B/s gives 1800 s, shown as 30 min. 7500 s would show as 2 h 5 min.
                long seg = (long) ((total - feito) / bps);
                sb.append(BsfIdioma.t("  ·  faltam ")).append(seg >= 3600 ? (seg / 3600) + " h " + (seg % 3600) / 60 + " min"
                        : seg >= 60 ? (seg / 60) + " min" : seg + " s");
            }
        }
        final String resumo = sb.toString();
        runOnUiThread(() -> {
            status.setText(acao);
            barra.set(frac, total > 0 ? pct(feito, total) : "");
            detalhe.setText(resumo);
        });
    }

    /**
     * Marks the start of a step: it sets the texts and resets the bar to empty until the first
     * progress call.
     */
    private void aviso(String acao, String resumo) {
        runOnUiThread(() -> {
            status.setText(acao);
            detalhe.setText(resumo);
            barra.set(0f, "");
        });
    }

    /**
     * Uses decimal gigabytes (1e9 bytes) with the locale's separator, so 1500000000 becomes 1.50,
     * or 1,50 in a Portuguese locale.
     */
    private static String gb(long bytes) {
        return String.format(Locale.getDefault(), "%.2f", bytes / 1e9);
    }

    private static String pct(long feito, long total) {
        // Truncates rather than rounds, so 999 of 1000 gives 99%.
        return total > 0 ? (int) (feito * 100.0 / total) + "%" : "";
    }

    /* ---------- wake lock durante o trabalho ---------- */

    @SuppressWarnings("deprecation")
    private void segurar(boolean ligar) {
        // The wake lock is created once and reused. The 6 hour timeout limits how long it is held
        // if it is never released, and errors are ignored.
        try {
            if (ligar) {
                if (wake == null)
                    wake = ((PowerManager) getSystemService(POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xenoverse:baixar");
                if (!wake.isHeld()) wake.acquire(6 * 60 * 60 * 1000L);
            } else if (wake != null && wake.isHeld()) wake.release();
        } catch (Exception ignored) {
        }
    }

    /* ---------- ciclo de vida ---------- */

    @Override
    protected void onDestroy() {
        // Sets the pause flag so the worker stops on its own, and releases the wake lock.
        cancel.sim = true;
        segurar(false);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Durante o download o voltar pausa (não cancela) e mantém o arquivo guardado.
        if (trabalho != null && trabalho.isAlive()) {
            // Back stays on this screen while the worker winds down.
            cancel.sim = true;
            BsfUi.toast(this, BsfIdioma.t("Pausando… o download continua de onde parou na próxima vez."));
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
    }

    private void hideSystemBars() {
        // Immersive sticky full screen. onResume applies it again after returning from the picker,
        // settings or browser screens.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Barra de progresso arredondada, com a porcentagem escrita no centro. */
    private static final class Barra extends View {
        /**
         * One paint draws the track, fill and outline; the other draws the centered label.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), texto = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private float frac;
        private String label = "";

        Barra(Context ctx) {
            super(ctx);
            texto.setTypeface(XvStyle.BODY);
            texto.setTextAlign(Paint.Align.CENTER);
            texto.setColor(0xFFF5F7FF);
            texto.setShadowLayer(3f, 0, 1, 0xFF000000);
        }

        /**
         * Clamps the fraction to the 0..1 range, turns a null label into empty, and requests a
         * redraw.
         */
        void set(float f, String l) {
            frac = Math.max(0, Math.min(1f, f));
            label = l == null ? "" : l;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            // A radius of half the height gives the bar fully rounded ends.
            float w = getWidth(), h = getHeight(), raio = h / 2f;
            r.set(0, 0, w, h);
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF0A162B);
            c.drawRoundRect(r, raio, raio, p);
            // Example: with w 300 and h 26, frac 0.02 would fill 6 px, which is widened to 26 px.
            if (frac > 0) {
                // O preenchimento tem no mínimo a altura, para manter as pontas redondas.
                r.set(0, 0, Math.max(h, frac * w), h);
                // The gradient runs only to the fill's right edge, so all its colors show at any
                // progress.
                p.setShader(new LinearGradient(0, 0, r.right, 0, new int[]{0xFFE65100, 0xFFFFB300, 0xFFFFE9A0},
                        null, Shader.TileMode.CLAMP));
                c.drawRoundRect(r, raio, raio, p);
                p.setShader(null);
            }
            // The outline is drawn last, over both the track and the fill.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, h * 0.06f));
            p.setColor(0xFF3A5A8A);
            r.set(0, 0, w, h);
            c.drawRoundRect(r, raio, raio, p);
            if (!label.isEmpty()) {
                texto.setTextSize(h * 0.55f);
                // Offsetting the baseline by half of ascent plus descent centers the glyphs
                // vertically in the bar.
                float y = raio - (texto.ascent() + texto.descent()) / 2f;
                c.drawText(label, w / 2f, y, texto);
            }
        }
    }
}
