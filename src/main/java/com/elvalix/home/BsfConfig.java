/*
 * Shows a full-screen translucent settings dialog with six tabbed pages, built from the stored
 * preferences. A page is rebuilt from scratch when the tab changes or a value is picked, so the
 * controls show the saved state. Each row writes straight into BsfPrefs and then calls refresh,
 * which rebuilds only while the dialog is open and keeps the scroll position; tab switches call
 * build with a scroll reset and a fade-in. Some choices switch on a dependent setting
 * automatically: a sharpness level turns on FSR, and a frame-generation quality turns on 2x
 * generation. Enabling a mod that is not ready prepares it on a background thread, tracked in a
 * shared map, before its flag is set. Folder, driver, save, controller and log actions go to the
 * home activity or to BsfBridge.
 */
package com.elvalix.home;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solsarex.port.BsfBridge;
import com.gartetra.port.ui.XvStyle;

import java.io.File;
import java.util.List;

/** Slide-over de configurações estilo XV: abas GRÁFICOS / DESEMPENHO / TELA /
 *  CONTROLES / MODS / SISTEMA, agrupado por efeito, cada linha com descrição
 *  curta; a escolha é aplicada na hora. */
final class BsfConfig {
    /**
     * Tab labels in page order; the index picked here is the same index that build switches on, so
     * reordering this array also requires reordering the switch cases.
     */
    private static final String[] TABS = {"GRÁFICOS", "DESEMPENHO", "TELA", "CONTROLES", "MODS", "SISTEMA"};

    private final BsfHomeActivity act;
    private final BsfPrefs prefs;
    /**
     * Pixels per density-independent unit, read once at construction and multiplied into every
     * padding, margin and size below.
     */
    private final float dp;

    /**
     * Null until open is first called; a new Dialog replaces it on each open.
     */
    private Dialog dlg;
    private TextView resumo;
    private ScrollView scroll;
    private LinearLayout pagina;
    /**
     * Index of the visible tab, persisted under "bsf_tab" whenever the user switches tabs.
     */
    private int tab;
    /** Mods em preparo, e se o usuário ainda quer cada um ligado ao fim do preparo. */
    private final java.util.Map<String, Boolean> preparando = new java.util.HashMap<>();

    BsfConfig(BsfHomeActivity act, BsfPrefs prefs) {
        this.act = act;
        this.prefs = prefs;
        this.dp = BsfUi.dp(act);
        // The saved tab is clamped into the valid range, so a stale or corrupted value still opens
        // a real page: a stored 9 becomes 5 and a stored -2 becomes 0.
        tab = Math.max(0, Math.min(TABS.length - 1, prefs.p.getInt("bsf_tab", 0)));
    }

    /**
     * Gates refresh, so callbacks that arrive after the dialog was dismissed do not rebuild views
     * nobody sees.
     */
    boolean isOpen() { return dlg != null && dlg.isShowing(); }

    void open() {
        // The dialog, page container, scroll view and summary label are created fresh on each
        // call; build depends on scroll, pagina and resumo being set here first.
        dlg = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        FrameLayout dim = new FrameLayout(act);
        dim.setBackgroundColor(BsfUi.VEU);

        LinearLayout painel = new LinearLayout(act);
        painel.setOrientation(LinearLayout.VERTICAL);
        painel.setBackground(XvStyle.panel(act, BsfUi.ALFA_JANELA, 16));
        painel.setPadding((int)(20 * dp), (int)(12 * dp), (int)(20 * dp), (int)(12 * dp));
        // Making the panel clickable lets it consume touches on its own area instead of letting
        // them pass to the dimmed backdrop.
        painel.setClickable(true);

        LinearLayout top = new LinearLayout(act);
        top.setGravity(Gravity.CENTER_VERTICAL);
        XvStyle.OutlinedText t = XvStyle.title(act, BsfIdioma.t("CONFIGURAÇÕES"), 22);
        t.gradient(0xFFFFE9A0, 0xFFFFB300, 0xFFE65100);
        top.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The back button only dismisses; the dismiss listener set below is what informs the
        // activity.
        top.addView(BsfUi.slant(act, BsfIdioma.t("VOLTAR"), true, v -> dlg.dismiss()));
        painel.addView(top);

        resumo = XvStyle.body(act, "", 11, 0xFF7FD3FF);
        painel.addView(resumo);

        View faixa = new View(act);
        faixa.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFFFFB300, 0x00FFB300}));
        LinearLayout.LayoutParams ld = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (int)(2 * dp));
        ld.setMargins(0, (int)(4 * dp), 0, (int)(8 * dp));
        painel.addView(faixa, ld);

        // Picking a tab stores it, persists it for the next open, and rebuilds with
        // resetScroll=true so the new page starts at the top and fades in.
        painel.addView(XvStyle.chips(act, BsfIdioma.t(TABS), tab, sel -> {
            tab = sel;
            prefs.p.edit().putInt("bsf_tab", sel).apply();
            build(true);
        }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(act);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        pagina = new LinearLayout(act);
        pagina.setOrientation(LinearLayout.VERTICAL);
        pagina.setPadding(0, (int)(4 * dp), 0, (int)(8 * dp));
        scroll.addView(pagina);
        LinearLayout.LayoutParams ls = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        ls.topMargin = (int)(6 * dp);
        painel.addView(scroll, ls);

        int dw = act.getResources().getDisplayMetrics().widthPixels;
        // Width is 86% of the screen, capped at 900dp: on a 2400px-wide screen at 3 px/dp, 2064 is
        // below the 2700 cap, so the panel is 2064px wide.
        int w = (int) Math.min(dw * 0.86f, dp * 900);
        // Height is always 92% of the screen height, with no cap.
        int h = (int) (act.getResources().getDisplayMetrics().heightPixels * 0.92f);
        dim.addView(painel, new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
        dlg.setContentView(dim);
        // Every way of closing, including the back button, reaches the activity through this
        // single listener.
        dlg.setOnDismissListener(d -> act.onConfigClosed());
        dlg.show();
        // The dialog window gets the same system UI visibility flags as the activity, so opening
        // it does not change how the system bars are shown; the window may be null, hence the
        // check.
        if (dlg.getWindow() != null)
            dlg.getWindow().getDecorView().setSystemUiVisibility(
                act.getWindow().getDecorView().getSystemUiVisibility());

        // A large camera distance keeps the X-axis tilt of the entry animation from looking
        // strongly distorted in perspective.
        painel.setCameraDistance(dp * 7000);
        painel.setAlpha(0f);
        painel.setScaleX(0.94f); painel.setScaleY(0.94f); painel.setRotationX(-14f);
        // The panel starts transparent, slightly shrunk and tilted back, then settles to its
        // normal state over 300 ms with a slight overshoot.
        painel.animate().alpha(1f).scaleX(1f).scaleY(1f).rotationX(0f)
            .setDuration(300).setInterpolator(new OvershootInterpolator(1f)).start();

        // First fill of the page; no reset or fade is requested because the whole panel is already
        // animating in.
        build(false);
    }

    /**
     * Shared entry point after any change; a no-op once the dialog is closed, which matters for
     * the mod preparation callback that can finish later.
     */
    void refresh() { if (isOpen()) build(false); }

    /** Reconstrói a página da aba atual. {@code resetScroll}=true ao trocar de
     *  aba (volta ao topo); false preserva a posição numa atualização. */
    private void build(final boolean resetScroll) {
        // The offset is read before the old rows are removed, because emptying the page shrinks
        // the content and the scroll view would lose its position.
        final int scrollY = resetScroll ? 0 : scroll.getScrollY();
        pagina.removeAllViews();
        // The summary line is rebuilt on every pass, so any change made on a page also updates the
        // header.
        resumo.setText(prefs.summary());
        // Any index other than 0 to 4 falls through to the system page.
        switch (tab) {
            case 0: graficos(); break;
            case 1: desempenho(); break;
            case 2: tela(); break;
            case 3: controles(); break;
            case 4: mods(); break;
            default: sistema(); break;
        }
        // Posted so the scroll runs after the new rows are laid out; scrolling right away would be
        // clamped to the empty content height.
        scroll.post(() -> scroll.scrollTo(0, scrollY));
        if (resetScroll) {
            pagina.setAlpha(0f);
            pagina.setTranslationY(10 * dp);
            pagina.animate().alpha(1f).translationY(0f).setDuration(200).start();
        }
    }

    // ====================== GRÁFICOS ====================================

    private void graficos() {
        secao(BsfIdioma.t("PREDEFINIÇÃO"));
        // A negative preset means the current values match no predefined level, and the
        // description switches to the custom text.
        int preset = prefs.currentPreset();
        choiceRow(BsfIdioma.t("Qualidade geral"), BsfPrefs.PRESET_NAMES, preset, v -> {
            // Applying a preset changes several keys at once, so the whole page is rebuilt to show
            // every affected row.
            prefs.applyPreset(v);
            refresh();
        }, preset < 0 ? BsfIdioma.t("Personalizado: as suas escolhas abaixo.")
                      : new String[]{
            BsfIdioma.t("O mais leve: imagem menor e modo desempenho. Para celulares de entrada."),
            BsfIdioma.t("O padrão: 50% da tela, sombras, brilho e HDR ligados."),
            BsfIdioma.t("75% da tela, FXAA, desfoque e profundidade de campo. Pede GPU forte."),
        }[preset], null);

        secao(BsfIdioma.t("ILUMINAÇÃO"));
        // When performance mode is on, this non-null text is passed as the lock reason to the
        // glare, HDR, shadow, motion blur and depth-of-field toggles, which then show it in place
        // of their description and are disabled.
        String aviso = prefs.performance() ? BsfIdioma.t("Desligado pelo modo desempenho.") : null;
        // Avisa do risco em 60/livre: o efeito acumula e pode estourar a tela.
        int fpsNow = prefs.choice("xv_fps", 3, 0);
        String avisoFps = (fpsNow != 0)
            ? BsfIdioma.t(" A 60 FPS / LIVRE este efeito acumula e pode estourar a tela em branco: use 30 FPS ou desligue.")
            : "";
        toggle(BsfIdioma.t("Brilho das luzes"), "xv_glare", true, BsfIdioma.t("O brilho em volta dos golpes de ki, da aura e da lava.") + avisoFps, aviso);
        toggle(BsfIdioma.t("Iluminação HDR"), "xv_hdr", true, BsfIdioma.t("O visual de alto contraste do jogo.") + avisoFps, aviso);

        secao(BsfIdioma.t("RESOLUÇÃO"));
        // One-element array so the slider callback, created before the footer label exists, can
        // still reach it once it is assigned below.
        final TextView[] rodape = new TextView[1];
        View scale = XvStyle.slider(act, BsfIdioma.t("Escala de resolução"), 12, 200,
            prefs.scale(), "%", v -> {
                prefs.put("xv_native_scale", v);
                rodape[0].setText(rodapeText());
                resumo.setText(prefs.summary());
            });
        LinearLayout wrapS = new LinearLayout(act);
        wrapS.setOrientation(LinearLayout.VERTICAL);
        wrapS.setBackground(XvStyle.rowBg(act));
        wrapS.setPadding((int)(12 * dp), (int)(8 * dp), (int)(12 * dp), (int)(8 * dp));
        wrapS.addView(scale);
        rodape[0] = XvStyle.body(act, rodapeText(), 11, 0xFF9FB2D0);
        wrapS.addView(rodape[0]);
        pagina.addView(wrapS, BsfUi.gap(act));

        LinearLayout presets = new LinearLayout(act);
        presets.setOrientation(LinearLayout.VERTICAL);
        presets.setBackground(XvStyle.rowBg(act));
        presets.setPadding((int)(12 * dp), (int)(8 * dp), (int)(12 * dp), (int)(8 * dp));
        presets.addView(XvStyle.body(act, BsfIdioma.t("Resoluções prontas"), 14, 0xFFF5F7FF));
        TextView presetsHint = XvStyle.body(act, BsfIdioma.t("Toque numa opção em vez de arrastar. Quanto menor, mais leve para a GPU."), 11, 0xFF9FB2D0);
        presetsHint.setPadding(0, (int)(2 * dp), 0, (int)(6 * dp));
        presets.addView(presetsHint);
        int[] ps = BsfPrefs.SCALE_PRESETS;
        int atual = prefs.scale();
        // First row holds the larger half when the count is odd: with 7 presets, metade is 4, so
        // the rows hold indexes 0-3 and 4-6.
        int metade = (ps.length + 1) / 2;
        for (int rowIdx = 0; rowIdx < 2; rowIdx++) {
            final int ini = rowIdx == 0 ? 0 : metade;
            final int fim = rowIdx == 0 ? metade : ps.length;
            final String[] nomes = new String[fim - ini];
            int sel = -1;
            for (int i = ini; i < fim; i++) {
                // Each chip is labelled with the output height for that scale, followed by "p".
                nomes[i - ini] = prefs.heightFor(ps[i]) + "p";
                // sel stays -1 for a row that does not contain the current scale, so at most one
                // of the two rows shows a selection.
                if (ps[i] == atual) sel = i - ini;
            }
            LinearLayout row = XvStyle.chips(act, nomes, sel, idx -> {
                // The chip index is local to its row; adding ini maps it back to the index in
                // SCALE_PRESETS.
                prefs.put("xv_native_scale", ps[ini + idx]);
                // A full rebuild here, unlike in the slider callback, so the slider and footer
                // move to the tapped value.
                refresh();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (rowIdx == 1) lp.topMargin = (int)(6 * dp);
            presets.addView(row, lp);
        }
        pagina.addView(presets, BsfUi.gap(act));

        secao(BsfIdioma.t("QUALIDADE"));
        choice(BsfIdioma.t("Antisserrilhado"), "xv_antialiasing", BsfPrefs.AA_NAMES, 0,
            new String[]{
            BsfIdioma.t("Desligado: bordas serrilhadas, o mais leve."),
            BsfIdioma.t("FXAA do jogo: suaviza as bordas. Pesa em GPUs fracas."),
        }, null);
        // FSR/nitidez: aviso informativo. Escolher um NÍVEL de
        // nitidez liga o FSR sozinho (auto-enable) pois nitidez só vale com FSR.
        int fsrOnNow = prefs.choice("xv_upscaling", 2, 0) == 1 ? 1 : 0;
        // Sharpness defaults to level 2 when nothing is stored; this index also selects the hint
        // below.
        final int sharpNow = prefs.choice("xv_sharpness", BsfPrefs.SHARP_NAMES.length, 2);
        String[] sharpHint = {
            BsfIdioma.t("Sem realce."),
            BsfIdioma.t("Realça um pouco as bordas."),
            BsfIdioma.t("Bordas e texturas mais definidas na imagem ampliada."),
            BsfIdioma.t("O máximo de detalhe; pode realçar o serrilhado."),
        };
        // The note tells whether FSR is on now; it is computed when the page is built and
        // refreshed by the rebuild after each pick.
        String fsrNote = fsrOnNow != 0
            ? BsfIdioma.t(" Aplicada pelo FSR (aba TELA).")
            : BsfIdioma.t(" O FSR está desligado (aba TELA): escolher um nível liga o FSR.");
        choiceRow(BsfIdioma.t("Nitidez"), BsfPrefs.SHARP_NAMES, sharpNow, v -> {
            prefs.put("xv_sharpness", v);
            // Nitidez só vale com FSR: liga sozinho se está off e o nível ≠ Off.
            if (v > 0 && prefs.choice("xv_upscaling", 2, 0) == 0) {
                // Picking any level above Off while FSR is off also stores FSR as on, with a
                // toast; picking Off never touches the FSR setting.
                prefs.put("xv_upscaling", 1);
                BsfUi.toast(act, BsfIdioma.t("FSR ligado (aba TELA) para a nitidez valer."));
            }
            refresh();
        }, sharpHint[sharpNow] + fsrNote, null);
        toggle(BsfIdioma.t("Sombras"), "xv_shadows", true, BsfIdioma.t("As sombras dos personagens e do cenário."), aviso);
        toggle(BsfIdioma.t("Desfoque de movimento"), "xv_motion_blur", false, BsfIdioma.t("Rastro nos movimentos rápidos, como no PC."), aviso);
        toggle(BsfIdioma.t("Profundidade de campo"), "xv_dof", false, BsfIdioma.t("O fundo desfocado nas cenas e na cidade."), aviso);
    }

    /**
     * Builds the footer under the resolution slider from the render size, native size and scale
     * stored in BsfPrefs.
     */
    private String rodapeText() {
        int[] rs = prefs.renderSize();
        int[] ns = prefs.nativeSize();
        int s = prefs.scale();
        // Checked in order: above 100 is supersampling, exactly 100 is native, below 25 is the
        // blurry range, and anything from 25 to 99 gets the lighter-GPU note; for example 150
        // gives the first note and 20 gives the third.
        String nota = s > 100 ? BsfIdioma.t("Acima de 100% é supersampling: mais nítido e muito mais pesado.")
                    : s == 100 ? BsfIdioma.t("Resolução da própria tela.")
                    : s < 25 ? BsfIdioma.t("Bem abaixo do mínimo original (25%): imagem borrada, serve para ver o limite da CPU.")
                    : BsfIdioma.t("Menos pixels, menos peso na GPU.");
        // With a render size of 1280x720 and a screen of 2560x1440 this yields the draw size, then
        // "720p" with the screen size in parentheses, then the note.
        return BsfIdioma.t("O jogo desenha ") + rs[0] + "x" + rs[1] + " (" + rs[1] + BsfIdioma.t("p; tela ") + ns[0]
            + "x" + ns[1] + "). " + nota;
    }

    // ====================== DESEMPENHO ==================================

    private void desempenho() {
        secao(BsfIdioma.t("TAXA DE QUADROS"));
        // Frame rate index 0 is the default; the index written here is the same xv_fps value the
        // lighting warnings on the graphics page test for non-zero.
        choice(BsfIdioma.t("FPS do jogo"), "xv_fps", BsfPrefs.FPS_NAMES, 0,
            new String[]{
            BsfIdioma.t("O 30 FPS do próprio jogo. Metade do trabalho de CPU e GPU."),
            BsfIdioma.t("Como no PC. Pede um celular forte."),
            BsfIdioma.t("Sem o limite de 60 do jogo, tela a 120 Hz. TESTE: o jogo fica mais rápido acima de 60."),
        }, null);
        choice(BsfIdioma.t("Gerar quadros (AMD)"), "xv_framegen", BsfPrefs.FRAMEGEN_NAMES, 0,
            new String[]{
            BsfIdioma.t("Só os quadros do próprio jogo."),
            BsfIdioma.t("Um quadro gerado entre dois do jogo (30 → 60). Pesa na GPU."),
            BsfIdioma.t("Dois quadros gerados (30 → 90). Precisa de tela de 90 Hz."),
            BsfIdioma.t("Três quadros gerados (30 → 120). Precisa de tela de 120 Hz."),
        }, null);
        // Qualidade do gerar quadros. Escolher um
        // nível liga "Gerar quadros" sozinho (auto-enable), igual ao "Nitidez"/FSR,
        // já que sem o gerar ligado nível nenhum surte efeito.
        int fgArmedNow = prefs.choice("xv_framegen", 4, 0) != 0 ? 1 : 0;
        final int fgQNow = prefs.choice("xv_fg_quality", BsfPrefs.FG_QUALITY_NAMES.length, 0);
        String[] fgQHint = {
            BsfIdioma.t("3 níveis de fluxo: o mais leve."),
            BsfIdioma.t("4 níveis: acompanha melhor os golpes rápidos, um pouco mais pesado."),
            BsfIdioma.t("7 níveis: o máximo de precisão do movimento, o mais pesado."),
        };
        // The note is empty while generation is on, so the hint alone is shown.
        String fgArmedNote = fgArmedNow != 0 ? "" : BsfIdioma.t(" O gerar quadros está desligado: escolher um nível liga o 2x.");
        choiceRow(BsfIdioma.t("Qualidade do gerar quadros"), BsfPrefs.FG_QUALITY_NAMES, fgQNow, v -> {
            prefs.put("xv_fg_quality", v);
            // Unlike sharpness, this switches generation on even when the picked quality is index
            // 0, because any quality needs generation running; it always enables the single-frame
            // 2x mode.
            if (prefs.choice("xv_framegen", 4, 0) == 0) {
                prefs.put("xv_framegen", 1);
                BsfUi.toast(act, BsfIdioma.t("Gerar quadros ligado em 2x para a qualidade valer."));
            }
            refresh();
        }, fgQHint[fgQNow] + fgArmedNote, null);

        secao(BsfIdioma.t("EFEITOS"));
        // This stored flag is what makes the graphics page lock its effect toggles, seen on the
        // next visit to that tab.
        toggle(BsfIdioma.t("Modo desempenho"), "xv_performance", false, BsfIdioma.t("Tira sombras, brilho, HDR e desfoque e pula passes de pós-processo."), null);
        toggle(BsfIdioma.t("Cidade leve"), "xv_city_light", true, BsfIdioma.t("Menos detalhe ao longe e só um jogador a mais desenhado no lobby."), null);

        secao(BsfIdioma.t("INFORMAÇÕES"));
        toggle(BsfIdioma.t("Painel de FPS"), "menu_stats", true, BsfIdioma.t("FPS, CPU, GPU e RAM durante o jogo."), null);
    }

    // ====================== TELA ========================================

    private void tela() {
        secao(BsfIdioma.t("IMAGEM"));
        // Format index 2, drawing at the phone's width, is the default when nothing is stored.
        choice(BsfIdioma.t("Formato"), "menu_screen_v3", BsfPrefs.SCREEN_NAMES, 2,
            new String[]{
            BsfIdioma.t("A imagem original do jogo, com barras nas laterais."),
            BsfIdioma.t("A imagem 16:9 esticada até preencher a tela."),
            BsfIdioma.t("O jogo desenha na largura do celular: mais cenário, nada esticado."),
        }, null);

        secao(BsfIdioma.t("AMPLIAÇÃO"));
        // Same xv_upscaling key that the sharpness picker on the graphics page can switch on by
        // itself.
        choice(BsfIdioma.t("Ampliar para a tela"), "xv_upscaling", BsfPrefs.UPSCALING_NAMES, 0,
            new String[]{
            BsfIdioma.t("O próprio celular amplia a imagem, sem custo."),
            BsfIdioma.t("AMD FSR 1: bordas mais definidas. Pesa bastante em GPUs fracas."),
        }, null);

        secao(BsfIdioma.t("IDIOMA"));
        // Idioma do APP: "AUTO" quando segue o idioma do celular; o botão abre a seleção de idioma.
        String sel = BsfIdioma.escolhido();
        pagina.addView(BsfUi.row(act, BsfIdioma.t("Idioma do app"),
            BsfIdioma.t("Tela inicial, configurações e menus deste app. Automático = o idioma do celular."),
            BsfUi.slant(act, (sel == null ? "AUTO · " : "") + BsfIdioma.sigla(), true,
                v -> BsfIdiomaTela.abrir(act, true))), BsfUi.gap(act));
        // Idioma do JOGO: só textos e menus mudam.
        int idiomaJogo = prefs.choice("xv_idioma", BsfPrefs.LANGUAGE_NAMES.length, 0);
        choiceRow(BsfIdioma.t("Idioma do jogo"), BsfPrefs.LANGUAGE_NAMES, idiomaJogo, v -> {
            prefs.put("xv_idioma", v);
            refresh();
        }, BsfIdioma.t("Textos e menus do jogo. As vozes continuam em japonês ou inglês, como no PC."), null);
    }

    // ====================== MODS =========================================

    /** Mods do BSF: liga/desliga mods incluídos e importados. Ligar um mod
     *  que ainda não está pronto o prepara em segundo plano antes de ligar.
     *  Não mexe na pasta do jogo. */
    private void mods() {
        // The list is read once per rebuild and reused for both sections and for the removal
        // picker, so all three show the same set.
        java.util.List<BsfBridge.ModInfo> mods = BsfBridge.mods(act);
        secao(BsfIdioma.t("MODS INCLUÍDOS"));
        boolean temIncluido = false;
        for (BsfBridge.ModInfo m : mods) {
            if (!m.bundled) continue;
            temIncluido = true;
            modRow(m);
        }
        // The placeholder is shown only when the list has no bundled mod; imported mods get no
        // placeholder, only the import row.
        if (!temIncluido)
            pagina.addView(BsfUi.row(act, BsfIdioma.t("Nenhum mod incluído"),
                BsfIdioma.t("Esta versão do motor não traz mods."), null), BsfUi.gap(act));

        secao(BsfIdioma.t("SEUS MODS"));
        boolean temSeu = false;
        for (BsfBridge.ModInfo m : mods) {
            if (m.bundled) continue;
            temSeu = true;
            modRow(m);
        }
        pagina.addView(BsfUi.row(act, BsfIdioma.t("Importar mod"),
            BsfIdioma.t("Um .zip de mod do Xenoverse de PC (com a pasta data, datap1, datap2, datap3...): roupas, personagens, texturas."),
            BsfUi.slant(act, BsfIdioma.t("IMPORTAR"), true, v -> act.pickMod())), BsfUi.gap(act));
        // The remove row appears only when at least one imported mod exists, since bundled mods
        // cannot be removed.
        if (temSeu)
            pagina.addView(BsfUi.row(act, BsfIdioma.t("Remover um mod"),
                BsfIdioma.t("Apaga um mod que você importou."),
                BsfUi.slant(act, BsfIdioma.t("REMOVER"), false, v -> removeMod(mods))), BsfUi.gap(act));

        secao(BsfIdioma.t("COMO FUNCIONA"));
        pagina.addView(BsfUi.row(act, BsfIdioma.t("A pasta do jogo não muda"),
            BsfIdioma.t("Os mods ficam na pasta do app e entram só quando ligados: o jogo lê os arquivos do mod no lugar dos do .cpk. Mods que só acrescentam arquivos novos ainda não entram."),
            null), BsfUi.gap(act));
    }

    /**
     * One toggle per mod, backed by a boolean pref whose key comes from the mod id; the preparando
     * map links this row to any preparation still running for the same id.
     */
    private void modRow(final BsfBridge.ModInfo m) {
        // Same key that removeMod deletes, so after removal the mod's toggle falls back to off.
        final String key = BsfBridge.modKey(m.id);
        View row = XvStyle.toggleRow(act, m.name, m.detail, prefs.flag(key, false), v -> {
            // Turning off only clears the pref and touches no files; a preparation under way
            // then finishes without turning the mod on.
            if (!v) { prefs.put(key, false); preparando.replace(m.id, false); return; }
            // Ligar: se o mod ainda não está pronto, prepara numa
            // thread de fundo e só então liga de fato.
            if (BsfBridge.modReady(act, m.id)) { prefs.put(key, true); return; }
            // Already preparing: it is only wanted on again, with no second preparation.
            if (preparando.put(m.id, true) != null) return;
            BsfUi.toast(act, BsfIdioma.t("Preparando o mod… alguns segundos."));
            // Preparation runs off the UI thread; any Throwable it throws is caught and reported
            // instead of crashing.
            new Thread(() -> {
                String erro = null;
                try { BsfBridge.prepareMod(act, m.id); }
                catch (Throwable t) { erro = t.getMessage() == null ? t.toString() : t.getMessage(); }
                final String erroFinal = erro;
                // Back on the UI thread before touching prefs, toasts or views. The flag is
                // written only on success and while the user still wants the mod, so a failed
                // preparation leaves the mod off. The refresh then redraws the toggle in its real
                // state either way.
                act.runOnUiThread(() -> {
                    // Removing the entry gives the user's latest wish, which may have been set to
                    // false by a later switch-off while the thread was running.
                    boolean ligar = preparando.remove(m.id);
                    // The flag is stored only when preparation succeeded and the mod is still
                    // wanted; a failure shows a dialog and leaves the flag as it was.
                    if (erroFinal == null) { if (ligar) { prefs.put(key, true); BsfUi.toast(act, BsfIdioma.t("Mod ligado: ") + m.name); } }
                    else BsfUi.message(act, "MODS", BsfIdioma.t("Não deu para preparar o mod: ") + erroFinal, "OK", null, null);
                    // Rebuilds the page so the toggle shows the stored state, which matters after
                    // a failure or a cancelled wish; if the dialog was closed meanwhile, this does
                    // nothing.
                    refresh();
                });
            }, "preparar-mod").start();
        });
        pagina.addView(row, BsfUi.gap(act));
    }

    /** Lista os mods importados para apagar um. Mods incluídos não se removem. */
    private void removeMod(java.util.List<BsfBridge.ModInfo> mods) {
        LinearLayout lista = new LinearLayout(act);
        lista.setOrientation(LinearLayout.VERTICAL);
        // One-element holder so each row's button, created before the dialog exists, can close it
        // once it is assigned at the end.
        final Dialog[] dref = new Dialog[1];
        for (final BsfBridge.ModInfo m : mods) {
            // Only imported mods are listed, matching the rule that bundled mods cannot be
            // removed.
            if (m.bundled) continue;
            LinearLayout linha = new LinearLayout(act);
            linha.setBackground(XvStyle.rowBg(act));
            linha.setPadding((int)(12*dp), (int)(8*dp), (int)(12*dp), (int)(8*dp));
            linha.addView(BsfUi.slant(act, m.name, false, v -> {
                // The picker closes first, so only the confirmation dialog stays on screen.
                if (dref[0] != null) dref[0].dismiss();
                BsfUi.message(act, BsfIdioma.t("REMOVER MOD"), BsfIdioma.t("Apagar \"") + m.name + BsfIdioma.t("\" do aparelho?"),
                    BsfIdioma.t("REMOVER"), () -> {
                        try {
                            BsfBridge.removeMod(act, m.id);
                            // The mod's pref key is deleted as well, so a mod later imported again
                            // with the same id starts switched off.
                            prefs.p.edit().remove(BsfBridge.modKey(m.id)).apply();
                            BsfUi.toast(act, BsfIdioma.t("Mod removido."));
                        } catch (Throwable t) {
                            BsfUi.message(act, "MODS", BsfIdioma.t("Não deu para remover: ") + t.getMessage(),
                                "OK", null, null);
                        }
                        // Rebuilds after both success and failure, so the list shows what actually
                        // remains.
                        refresh();
                    }, BsfIdioma.t("CANCELAR"));
            }), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int)(6*dp);
            lista.addView(linha, lp);
        }
        ScrollView sv = new ScrollView(act);
        sv.addView(lista);
        // The only button is cancel, with a null action, so it just closes the dialog.
        dref[0] = BsfUi.dialog(act, BsfIdioma.t("REMOVER MOD"), BsfIdioma.t("Toque no mod que quer apagar."), sv, true,
            new String[]{BsfIdioma.t("CANCELAR")}, new Runnable[]{null}, -1);
    }

    // ====================== CONTROLES ===================================

    private void controles() {
        secao(BsfIdioma.t("CONTROLE FÍSICO"));
        pagina.addView(BsfUi.row(act, BsfIdioma.t("Mapear controle"), BsfIdioma.t("Troque os botões do controle Xbox ou PlayStation."),
            BsfUi.slant(act, BsfIdioma.t("MAPEAR"), true, v -> act.openControllerMap())), BsfUi.gap(act));
        // Off by default; when on, the touch buttons stay on screen even with a controller
        // connected.
        toggle(BsfIdioma.t("Toque + controle"), "touch_with_controller", false, BsfIdioma.t("Deixa os botões de toque na tela mesmo com um controle conectado."), null);

        secao(BsfIdioma.t("BOTÕES DE TOQUE"));
        pagina.addView(BsfUi.row(act, BsfIdioma.t("Editar botões de toque"),
            BsfIdioma.t("Tamanho, opacidade e layout: mova, aumente ou esconda botões sem entrar no jogo. Na partida, a engrenagem abre o mesmo menu."),
            BsfUi.slant(act, BsfIdioma.t("EDITAR"), true, v -> act.openPadEditor())), BsfUi.gap(act));

        secao(BsfIdioma.t("JOGADORES"));
        // These two rows are informational only: with a null action they have no button.
        pagina.addView(BsfUi.row(act, BsfIdioma.t("Jogador 1"), BsfIdioma.t("Toque na tela, teclado e o primeiro controle."), null), BsfUi.gap(act));
        pagina.addView(BsfUi.row(act, BsfIdioma.t("Jogador 2"), BsfIdioma.t("O segundo controle conectado."), null), BsfUi.gap(act));
    }

    // ====================== SISTEMA =====================================

    private void sistema() {
        secao(BsfIdioma.t("GRÁFICOS DO CELULAR"));
        // The description is whatever driver text the activity supplies at build time; changing
        // the driver returns through the activity.
        pagina.addView(BsfUi.row(act, BsfIdioma.t("Driver da GPU"), act.driverText(),
            BsfUi.slant(act, BsfIdioma.t("TROCAR"), false, v -> act.chooseDriver())), BsfUi.gap(act));

        secao(BsfIdioma.t("JOGO"));
        pagina.addView(BsfUi.row(act, BsfIdioma.t("Pasta do jogo"), act.folderText(),
            BsfUi.slant(act, BsfIdioma.t("TROCAR"), false, v -> act.chooseFolder())), BsfUi.gap(act));
        // The confirmation text promises that folder, driver and controls are kept; which keys are
        // reset is up to restoreDefaults.
        pagina.addView(BsfUi.row(act, BsfIdioma.t("Configuração recomendada"), BsfIdioma.t("Volta todas as opções ao padrão testado."),
            BsfUi.slant(act, BsfIdioma.t("RESTAURAR"), false, v -> BsfUi.message(act, BsfIdioma.t("RESTAURAR?"),
                BsfIdioma.t("Gráficos, desempenho e tela voltam ao padrão. A pasta, o driver e os controles ficam."),
                BsfIdioma.t("RESTAURAR"), () -> { prefs.restoreDefaults(); refresh(); }, BsfIdioma.t("CANCELAR")))),
            BsfUi.gap(act));

        secao("SAVE");
        // Save 100%: o subtexto avisa quando ainda não há save neste app.
        File save = null;
        try {
            // A failure here is ignored and treated like a missing save, so the page still builds
            // and just shows the no-save note.
            save = com.solsarex.port.BsfBridge.saveFile(act);
        } catch (Throwable ignored) {}
        pagina.addView(BsfUi.row(act,
            BsfIdioma.t("Save 100%"),
            BsfIdioma.t("Dois personagens no nível 99 (Son Gohan e Nº 18) e o jogo todo liberado. O seu save fica guardado.")
                + (save == null || !save.isFile() ? BsfIdioma.t(" Ainda não há save neste app.") : ""),
            BsfUi.slant(act, BsfIdioma.t("USAR"), false, v -> act.useFullSave())), BsfUi.gap(act));

        pagina.addView(BsfUi.row(act, BsfIdioma.t("Importar save"),
            BsfIdioma.t("Um DBXV.sav do PC (de qualquer conta Steam) ou de outro celular. O seu save fica guardado."),
            BsfUi.slant(act, BsfIdioma.t("IMPORTAR"), false, v -> act.pickSave())), BsfUi.gap(act));

        // Save anterior: o que estava no lugar antes da última troca. Oferta de volta.
        File prev = com.solsarex.port.BsfBridge.previousSave(act);
        pagina.addView(BsfUi.row(act, BsfIdioma.t("Save anterior"),
            prev == null ? BsfIdioma.t("Ainda não há um save anterior: ele é guardado quando você usa o save 100% ou importa um.")
                         : BsfIdioma.t("Volta o save que estava antes da última troca (") + prev.getName() + ").",
            BsfUi.slant(act, BsfIdioma.t("VOLTAR"), false, v -> act.restorePreviousSave())), BsfUi.gap(act));

        secao(BsfIdioma.t("AJUDA"));
        pagina.addView(BsfUi.row(act, BsfIdioma.t("Registros"), BsfIdioma.t("O log da última partida, para relatar um problema."),
            BsfUi.slant(act, BsfIdioma.t("VER"), false, v -> act.showLogs())), BsfUi.gap(act));
        pagina.addView(BsfUi.row(act, BsfIdioma.t("Licenças"), BsfIdioma.t("Os componentes de código aberto usados."),
            BsfUi.slant(act, BsfIdioma.t("VER"), false, v -> act.showLicenses())), BsfUi.gap(act));
        // The version row combines the activity's version name with fixed credit text and has no
        // action.
        pagina.addView(BsfUi.row(act, BsfIdioma.t("Versão"), "v" + act.versionName() + BsfIdioma.t("  ·  Xenoverse recompilado do PC  ·  Equipe Exemplo  ·  dev-exemplo"), null), BsfUi.gap(act));
    }

    // ====================== primitivas compostas ========================

    private void secao(String nome) {
        // Section headings are added with no gap params, unlike the rows below them.
        pagina.addView(BsfUi.section(act, nome));
    }

    /** Toggle simples (liga/desliga) com descrição embaixo. */
    private void toggle(String nome, String key, boolean def, String desc, String lockReason) {
        // When a lock reason is given it replaces the description, and the row is then disabled,
        // so the user sees why the switch cannot be used.
        View row = XvStyle.toggleRow(act, nome, lockReason != null ? lockReason : desc,
            prefs.flag(key, def), v -> { prefs.put(key, v); refresh(); });
        // The stored value is still shown when locked; only interaction is blocked.
        if (lockReason != null) disable(row);
        pagina.addView(row, BsfUi.gap(act));
    }

    /** Seleção com chips + descrição EMBAIXO (legível). Se {@code lock} != null
     *  a seleção fica desabilitada e o texto vira o aviso em laranja. */
    private void choice(String nome, String key, String[] values, int def,
                        String[] descs, String lock) {
        // Reads the stored index for this key, with def when nothing is stored, and uses it both
        // as the selected chip and to pick the description.
        int sel = prefs.choice(key, values.length, def);
        // Callback used by every simple choice row: store the picked index, then rebuild the page.
        choiceRow(nome, values, sel, v -> { prefs.put(key, v); refresh(); },
            lock != null ? lock : descs[sel], lock);
    }

    /**
     * Shared layout for all chip rows: title, short description, then chips that call pick with
     * the tapped index.
     */
    private void choiceRow(String nome, String[] values, int sel,
                           XvStyle.OnPick pick, String desc, String lockReason) {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(XvStyle.rowBg(act));
        box.setPadding((int)(12 * dp), (int)(8 * dp), (int)(12 * dp), (int)(8 * dp));
        // Título auto-explicativo (nome).
        box.addView(XvStyle.body(act, nome, 14, 0xFFF5F7FF));
        // Descrição curta SEMPRE visível embaixo, legível.
        TextView detalhe = XvStyle.body(act, desc, 11,
            lockReason != null ? 0xFFFFB300 : 0xFF9FB2D0);
        detalhe.setPadding(0, (int)(2 * dp), 0, (int)(6 * dp));
        box.addView(detalhe);
        LinearLayout chips = XvStyle.chips(act, BsfIdioma.t(values), sel, pick);
        // Only the chips are disabled when locked; the title and text stay readable.
        if (lockReason != null) disable(chips);
        box.addView(chips, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pagina.addView(box, BsfUi.gap(act));
    }

    /**
     * Rows are only ever disabled, never enabled again; every rebuild creates new views, so a row
     * whose lock is gone comes back usable.
     */
    private static void disable(View v) { v.setAlpha(0.45f); setEnabledDeep(v); }

    /**
     * Walks the whole subtree, because chips and switches sit inside container layouts and
     * disabling only the top view would leave them tappable.
     */
    private static void setEnabledDeep(View v) {
        v.setEnabled(false);
        v.setClickable(false);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) setEnabledDeep(g.getChildAt(i));
        }
    }
}
