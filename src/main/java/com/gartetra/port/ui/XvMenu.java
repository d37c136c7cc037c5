/*
 * Builds and runs the game's full-height settings drawer, which is added over the game inside the
 * parent view group and removed again when it closes. open() pauses the virtual pad, swings the
 * drawer in from the chosen edge and rebuilds the current tab; close() fades the overlay out and
 * detaches it. Each tab is rebuilt from scratch into one content column, writing every change
 * straight to SharedPreferences or PadSettings and then asking the Host's pad or monitor to
 * re-read them. The layout editor replaces the drawer with a floating EditBar tied to the pad's
 * edit mode, and while it is up open() refuses to run.
 */
package com.gartetra.port.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvalix.home.BsfIdioma;
import com.gartetra.port.gamepad.PadSettings;
import com.gartetra.port.gamepad.VirtualPadView;

import java.util.ArrayList;
import java.util.List;

/**
 * Painel de ajustes do jogo (engrenagem). Entra pela borda girando em 3D, ocupa toda a altura
 * e o conteúdo de cada aba aparece em cascata.
 */
public final class XvMenu extends FrameLayout {

    /**
     * Callbacks into the game screen; pad() and monitor() may return null, and every use below
     * checks for that before touching them.
     */
    public interface Host {
        VirtualPadView pad();

        XvMonitor monitor();

        /** Altura de saída do jogo (0 = nativa). */
        void setOutputHeight(int px);

        void exitGame();

        /** Reinicia o jogo. */
        void restartGame();
    }

    /**
     * Order matters: index 0 builds the controls tab and any other index builds the monitor tab in
     * showTab().
     */
    private static final String[] TABS = {"CONTROLES", "MONITOR"};
    private static final String PREFS = "xv_menu";

    /** Resoluções de saída oferecidas (altura em px). 0 = nativa da tela. */
    public static final int[] OUTPUT_HEIGHTS = {0, 1080, 900, 720, 540};
    /**
     * Parallel to OUTPUT_HEIGHTS: the label at each index names the height at the same index.
     */
    private static final String[] OUTPUT_LABELS = {"NATIVA", "1080p", "900p", "720p", "540p"};

    /**
     * The activity doubles as the Context for every view and preference lookup made here.
     */
    private final Activity game;
    /**
     * Container this overlay and the EditBar are added to and removed from; the menu is detached
     * from it whenever it is closed.
     */
    private final ViewGroup parent;
    private final Host host;
    /**
     * Holds only the drawer side ("right") and the panel alpha ("alpha").
     */
    private final SharedPreferences menuPrefs;

    private final LinearLayout drawer;
    private final LinearLayout content;
    private final ScrollView scroll;
    /**
     * Kept so showTab() can mark the one matching the selected index as active.
     */
    private final List<XvStyle.SlantButton> tabButtons = new ArrayList<>();
    private final LinearLayout restartBar;
    /**
     * Value of restartState() taken when the menu opens; the restart bar shows only while the
     * current value differs from it.
     */
    private String restartSnapshot = "";

    private boolean open;
    /**
     * Remembered across close and open, so the menu reopens on the last tab shown.
     */
    private int tab;
    /**
     * Non-null exactly while the layout editor is on screen; it blocks open() and makes onBack()
     * close the editor first.
     */
    private EditBar editBar;

    public XvMenu(Activity game, Host host, ViewGroup parent) {
        super(game);
        this.game = game;
        this.host = host;
        this.parent = parent;
        this.menuPrefs = game.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // The whole overlay acts as a dimmed scrim: a tap anywhere outside the drawer reaches this
        // listener and closes the menu.
        setClickable(true);
        setOnClickListener(v -> close());
        setBackgroundColor(0x55000000);

        drawer = new LinearLayout(game);
        drawer.setOrientation(LinearLayout.VERTICAL);
        // Making the drawer clickable swallows taps inside it, so they never fall through to the
        // scrim's close listener.
        drawer.setClickable(true);
        drawer.setElevation(XvStyle.dp(game, 16));
        addView(drawer);

        // topo: "MENU" vazado + seven-balls + fechar
        LinearLayout top = new LinearLayout(game);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(16), dp(10), dp(10), dp(2));
        LinearLayout titles = new LinearLayout(game);
        titles.setOrientation(LinearLayout.VERTICAL);
        XvStyle.OutlinedText big = XvStyle.title(game, "MENU", 30);
        big.gradient(0xFFFFE9A0, 0xFFFFB300, 0xFFE65100).spacing(0.06f);
        titles.addView(big);
        TextView sub = XvStyle.body(game, BsfIdioma.t("DRAGON BALL XENOVERSE · AJUSTES"), 11,
                0xFF7FD3FF);
        sub.setLetterSpacing(0.14f);
        titles.addView(sub);
        // Width 0 with weight 1 lets the title column take all space left after the fixed-size
        // balls and the close button.
        top.addView(titles, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(new SevenBalls(game), new LinearLayout.LayoutParams(dp(150), dp(30)));
        XvStyle.SlantButton close = new XvStyle.SlantButton(game, "✕", false);
        close.setOnClickListener(v -> close());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.leftMargin = dp(6);
        top.addView(close, cp);
        drawer.addView(top);

        // ações rápidas: continuar / editar layout
        LinearLayout actions = new LinearLayout(game);
        actions.setPadding(dp(14), dp(8), dp(14), dp(4));
        XvStyle.SlantButton cont = new XvStyle.SlantButton(game, BsfIdioma.t("▶  CONTINUAR"), true);
        cont.setOnClickListener(v -> close());
        actions.addView(cont, weight());
        XvStyle.SlantButton edit = new XvStyle.SlantButton(game, BsfIdioma.t("EDITAR LAYOUT"), false);
        edit.setOnClickListener(v -> startLayoutEditor());
        actions.addView(edit, weight());
        drawer.addView(actions);

        // faixas de aba
        HorizontalScrollView tabScroll = new HorizontalScrollView(game);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabRow = new LinearLayout(game);
        tabRow.setPadding(dp(14), dp(8), dp(14), dp(6));
        // The first tab starts active to match the initial value of tab, which is 0.
        for (int i = 0; i < TABS.length; i++) {
            XvStyle.SlantButton t = new XvStyle.SlantButton(game, BsfIdioma.t(TABS[i]), i == 0);
            t.setTextSize(13);
            int idx = i;
            t.setOnClickListener(v -> showTab(idx));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A small negative margin makes neighbouring slanted tab buttons overlap slightly.
            tp.rightMargin = dp(-2);
            tabRow.addView(t, tp);
            tabButtons.add(t);
        }
        tabScroll.addView(tabRow);
        drawer.addView(tabScroll);

        // separador em degradê
        View divider = new View(game);
        divider.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFE65100, 0xFFFFB300, 0x55FFB300, 0x00FFB300}));
        drawer.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(2)));

        content = new LinearLayout(game);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(4), dp(16), dp(20));
        scroll = new ScrollView(game);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);
        // Height 0 with weight 1 makes the scroll area take whatever height the header rows leave,
        // keeping the restart bar pinned to the bottom.
        drawer.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // barra de reinício (aparece quando algo mudou que só vale no próximo jogo)
        restartBar = new LinearLayout(game);
        restartBar.setGravity(Gravity.CENTER_VERTICAL);
        restartBar.setPadding(dp(16), dp(8), dp(12), dp(8));
        restartBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xDD6A1B00, 0xAA3A0E00}));
        restartBar.addView(XvStyle.body(game,
                BsfIdioma.t("Algumas mudanças só valem depois de reiniciar o jogo."), 12,
                0xFFFFE9A0), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        XvStyle.SlantButton restart = new XvStyle.SlantButton(game, BsfIdioma.t("REINICIAR"), true);
        restart.setOnClickListener(v -> host.restartGame());
        restartBar.addView(restart);
        restartBar.setVisibility(GONE);
        drawer.addView(restartBar);

        // Gives the drawer its size, side and background before the overlay is ever attached.
        layoutDrawer();
    }

    // ===== abrir / fechar =====

    public boolean isOpen() {
        return open;
    }

    public void toggle() {
        if (open) {
            close();
        } else {
            open();
        }
    }

    public void open() {
        // Does nothing if already open or while the layout editor owns the screen.
        if (open || editBar != null) {
            return;
        }
        open = true;
        // The pad is paused while the menu is up; close() does not resume it.
        if (host.pad() != null) {
            host.pad().onHostPause();
        }
        // Snapshot taken before the tab is built so updateRestartBar() compares against the state
        // at opening time.
        restartSnapshot = restartState();
        // Removing first keeps addView from failing when the overlay is still attached, and
        // re-adding puts it last, above the game views.
        parent.removeView(this);
        parent.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bringToFront();
        // Re-run here because the side or opacity may have changed since the last layout.
        layoutDrawer();

        final boolean right = rightSide();
        // pivô na borda da tela de onde o menu entra
        drawer.setCameraDistance(getResources().getDisplayMetrics().density * 7000f);
        drawer.post(() -> drawer.setPivotX(right ? drawer.getWidth() : 0));
        // The measured width is not known until layout, so the layout-params width is used now and
        // the posted call above corrects the pivot afterwards.
        drawer.setPivotX(right ? drawer.getLayoutParams().width : 0);
        drawer.setPivotY(getResources().getDisplayMetrics().heightPixels / 2f);
        // The drawer starts turned and pushed outward toward its own edge; the animation below
        // brings both back to zero with a slight overshoot.
        drawer.setRotationY(right ? -38 : 38);
        drawer.setTranslationX(right ? dp(40) : -dp(40));
        setAlpha(0f);
        animate().alpha(1f).setDuration(160).start();
        drawer.animate().rotationY(0).translationX(0).setDuration(380)
                .setInterpolator(new OvershootInterpolator(0.9f)).start();
        // Rebuilds the remembered tab, which also refreshes the restart bar and plays the cascade.
        showTab(tab);
    }

    public void close() {
        if (!open) {
            return;
        }
        open = false;
        final boolean right = rightSide();
        // Turns the drawer back toward its edge while the whole overlay fades, a shorter reverse
        // of the opening animation.
        drawer.animate().rotationY(right ? -30 : 30)
                .translationX(right ? dp(30) : -dp(30)).setDuration(160)
                .setInterpolator(new AccelerateInterpolator()).start();
        // The overlay is detached only when the fade ends, so the exit animation stays visible.
        animate().alpha(0f).setDuration(170).withEndAction(() -> {
            parent.removeView(this);
            // Resets the drawer transform so nothing carries over; open() sets its own starting
            // values anyway.
            drawer.setRotationY(0);
            drawer.setTranslationX(0);
        }).start();
    }

    private void cascadeContent() {
        float d = getResources().getDisplayMetrics().density;
        // Only the first 14 rows are animated; any further rows appear at once.
        int n = Math.min(content.getChildCount(), 14);
        for (int i = 0; i < n; i++) {
            View child = content.getChildAt(i);
            child.setCameraDistance(6000 * d);
            child.setPivotY(0);
            child.setAlpha(0f);
            // Each row starts folded back around its top edge and invisible.
            child.setRotationX(-55);
            // Delays grow by 28 ms per row, so row 5 starts 140 ms after row 0, giving the
            // top-to-bottom cascade.
            child.animate().alpha(1f).rotationX(0).setStartDelay(i * 28L).setDuration(260)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    /** @return true se consumiu o botão voltar. */
    public boolean onBack() {
        // The editor takes priority over the menu, since both can't be shown at once and the
        // editor is what the user sees.
        if (editBar != null) {
            finishLayoutEditor();
            return true;
        }
        if (open) {
            close();
            return true;
        }
        return false;
    }

    // ===== preferências do menu =====

    private boolean rightSide() {
        // With nothing stored the drawer opens on the right.
        return menuPrefs.getBoolean("right", true);
    }

    private int panelAlpha() {
        // Stored alpha is clamped to 90..250; with nothing stored it is 235, which the opacity
        // slider shows as round(235 × 100 / 255) = 92%.
        return Math.max(90, Math.min(250, menuPrefs.getInt("alpha", 235)));
    }

    /**
     * Applied as a view scale, so the drawer is laid out at full size and drawn smaller around its
     * pivot.
     */
    private static final float PANEL_SCALE = 0.86f;

    private void layoutDrawer() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int target = Math.round(dm.widthPixels * 0.46f);
        // Width is 46% of the screen kept between dp(380) and dp(560), then capped to leave dp(32)
        // spare; for example, with a screen 2400 px wide where dp(380) is 1140 px, 46% is 1104, so
        // the floor wins and the width is 1140.
        int width = Math.min(Math.max(dp(380), Math.min(dp(560), target)), dm.widthPixels - dp(32));
        LayoutParams lp = new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
                rightSide() ? Gravity.RIGHT : Gravity.LEFT);
        int mh = dp(18), mv = dp(22);
        // Vertical margins keep the full-height drawer off the screen's top and bottom edges.
        lp.setMargins(mh, mv, mh, mv);
        drawer.setLayoutParams(lp);
        // painel em escala reduzida
        drawer.setScaleX(PANEL_SCALE);
        drawer.setScaleY(PANEL_SCALE);
        // Scaling toward the outer edge keeps the shrunken drawer hugging the side it is anchored
        // to.
        drawer.setPivotX(rightSide() ? width : 0);
        // Pivot at the middle of the height minus the two vertical margins, so the scale shrinks
        // it evenly top and bottom.
        drawer.setPivotY((dm.heightPixels - dp(44)) / 2f);
        drawer.setBackground(XvStyle.panel(game, panelAlpha(), 18));
        drawer.setElevation(dp(16));
        // Clipping to the background's outline keeps children and the cascade animation inside the
        // rounded panel.
        drawer.setClipToOutline(true);
    }

    // ===== abas =====

    private void showTab(int t) {
        tab = t;
        for (int i = 0; i < tabButtons.size(); i++) {
            tabButtons.get(i).setActive(i == t);
        }
        // Tabs are rebuilt each time, so every control reads fresh values from preferences.
        content.removeAllViews();
        if (t == 0) {
            buildControls();
        } else {
            buildMonitor();
        }
        // Returns to the top so a new tab never opens scrolled partway down.
        scroll.scrollTo(0, 0);
        updateRestartBar();
        cascadeContent();
    }

    // ===== aba CONTROLES =====

    private void buildControls() {
        // This instance supplies only the initial values; each callback fetches PadSettings again
        // before writing.
        final PadSettings s = PadSettings.get(game);
        final VirtualPadView pad = host.pad();
        // Shared by every control so the live pad picks up a change at once when one exists.
        Runnable apply = () -> {
            if (pad != null) {
                pad.onSettingsChanged();
            }
        };

        section(BsfIdioma.t("Controle virtual"));
        content.addView(XvStyle.toggleRow(game, BsfIdioma.t("Mostrar controle na tela"),
                BsfIdioma.t("Desligue para jogar com controle físico "
                        + "(aparece uma aba na borda para trazer de volta)"), !s.hidden(), on -> {
            PadSettings.get(game).setHidden(!on);
            apply.run();
        }));
        gap();
        content.addView(XvStyle.slider(game, BsfIdioma.t("Tamanho geral"), 50,
                200, Math.round(s.scale() * 100f), "%", v -> {
            // Sliders work in whole percent; 125 is stored as a scale of 1.25.
            PadSettings.get(game).setScale(v / 100f);
            apply.run();
        }));
        content.addView(XvStyle.slider(game, BsfIdioma.t("Opacidade"), 15, 100,
                Math.round(s.opacity() * 100f), "%", v -> {
            PadSettings.get(game).setOpacity(v / 100f);
            apply.run();
        }));
        content.addView(XvStyle.toggleRow(game, BsfIdioma.t("Vibração ao tocar"), null, s.haptics(),
                on -> {
                    PadSettings.get(game).setHaptics(on);
                    apply.run();
                }));

        section(BsfIdioma.t("Câmera"));
        content.addView(XvStyle.toggleRow(game, BsfIdioma.t("Câmera pelo toque na tela"),
                BsfIdioma.t("Arraste o dedo em qualquer área livre para girar a câmera; "
                        + "o analógico direito some. Desligue para voltar ao analógico."),
                s.cameraTouch(), on -> {
                    PadSettings.get(game).setCameraTouch(on);
                    apply.run();
                    // Rebuilding the tab adds or removes the sensitivity slider, which is built
                    // only while touch camera is on.
                    showTab(0);
                }));
        if (s.cameraTouch()) {
            gap();
            content.addView(XvStyle.slider(game, BsfIdioma.t("Sensibilidade da câmera"),
                    25, 300,
                    Math.round(s.cameraSens() * 100f), "%", v -> {
                        PadSettings.get(game).setCameraSens(v / 100f);
                        apply.run();
                    }));
            hint(BsfIdioma.t("100% é o padrão. Mais alto = gira mais rápido com menos arraste."));
        }

        section(BsfIdioma.t("Layout dos botões"));
        hint(BsfIdioma.t("No editor, arraste qualquer botão para mudar de lugar. "
                + "Para mudar o tamanho, use o deslizante da barra (mostra o percentual) "
                + "ou a pinça com dois dedos. Toque num botão e use OCULTAR para tirá-lo da tela (ele fica apagado no editor para poder voltar)."));
        LinearLayout row = row();
        XvStyle.SlantButton editBtn = new XvStyle.SlantButton(game, BsfIdioma.t("EDITAR LAYOUT"), true);
        editBtn.setOnClickListener(v -> startLayoutEditor());
        row.addView(editBtn, weight());
        XvStyle.SlantButton resetAll = new XvStyle.SlantButton(game,
                BsfIdioma.t("RESTAURAR PADRÃO"), false);
        // Resets the pad's per-button layout and the stored settings, then rebuilds the tab so
        // every slider and toggle shows the defaults.
        resetAll.setOnClickListener(v -> {
            if (pad != null) {
                pad.resetAllLayout();
            }
            PadSettings.get(game).resetToDefaults();
            apply.run();
            showTab(0);
        });
        row.addView(resetAll, weight());
        content.addView(row);

        section(BsfIdioma.t("Este menu"));
        content.addView(XvStyle.chips(game,
                new String[]{BsfIdioma.t("MENU À ESQUERDA"), BsfIdioma.t("MENU À DIREITA")},
                rightSide() ? 1 : 0, v -> {
                    menuPrefs.edit().putBoolean("right", v == 1).apply();
                    // Re-anchoring runs at once, so the drawer jumps to the other side while the
                    // menu stays open.
                    layoutDrawer();
                }));
        gap();
        content.addView(XvStyle.slider(game, BsfIdioma.t("Opacidade do menu"), 40, 98,
                Math.round(panelAlpha() * 100f / 255f), "%", v -> {
                    // Converts percent back to the stored 0–255 range: 40% gives round(102.0) =
                    // 102 and 98% gives round(249.9) = 250, both inside panelAlpha()'s clamp.
                    menuPrefs.edit().putInt("alpha", Math.round(v * 2.55f)).apply();
                    layoutDrawer();
                }));
    }

    // ===== aba MONITOR =====

    private void buildMonitor() {
        final XvMonitor mon = host.monitor();
        // Without a monitor the same settings still go to a preferences file named "xv_monitor",
        // so choices are kept even though nothing is applied now.
        final SharedPreferences mp = mon != null ? mon.prefs()
                : game.getSharedPreferences("xv_monitor", Context.MODE_PRIVATE);
        Runnable apply = () -> {
            if (mon != null) {
                mon.apply();
            }
        };

        section(BsfIdioma.t("Monitor de desempenho"));
        content.addView(XvStyle.toggleRow(game, BsfIdioma.t("Mostrar monitor"),
                BsfIdioma.t("FPS em tempo real com CPU, GPU, RAM, temperatura e bateria"),
                mp.getBoolean("enabled", false), on -> {
                    mp.edit().putBoolean("enabled", on).apply();
                    apply.run();
                }));

        section(BsfIdioma.t("Estilo"));
        content.addView(XvStyle.chips(game, new String[]{"XENOVERSE", "SCOUTER"},
                mp.getInt("style", 0), v -> {
                    mp.edit().putInt("style", v).apply();
                    apply.run();
                }));
        gap();
        content.addView(XvStyle.chips(game, new String[]{BsfIdioma.t("SÓ FPS"),
                        BsfIdioma.t("DETALHADO")},
                mp.getInt("mode", 1), v -> {
                    mp.edit().putInt("mode", v).apply();
                    apply.run();
                }));

        section(BsfIdioma.t("Itens do modo detalhado"));
        // Each entry is the preference key, the row title and its description.
        String[][] infos = {
                {"cpu", "CPU", BsfIdioma.t("Uso do jogo e frequência")},
                {"gpu", "GPU", BsfIdioma.t("Ocupação e frequência da GPU (Adreno ou Mali)")},
                {"ram", "RAM", BsfIdioma.t("Memória do jogo e livre no aparelho")},
                {"temp", BsfIdioma.t("Temperatura"), BsfIdioma.t("CPU, GPU e bateria")},
                {"bat", BsfIdioma.t("Bateria"), BsfIdioma.t("Carga, carregando e estado térmico")},
        };
        for (String[] info : infos) {
            content.addView(XvStyle.toggleRow(game, info[1], info[2],
                    mp.getBoolean(info[0], true), on -> {
                        mp.edit().putBoolean(info[0], on).apply();
                        apply.run();
                    }));
            space(4);
        }

        section(BsfIdioma.t("Aparência"));
        content.addView(XvStyle.slider(game, BsfIdioma.t("Tamanho"), 60, 180,
                mp.getInt("scale", 80), "%", v -> {
                    mp.edit().putInt("scale", v).apply();
                    apply.run();
                }));
        content.addView(XvStyle.slider(game, BsfIdioma.t("Fundo"), 0, 100,
                mp.getInt("bg", 70), "%", v -> {
                    mp.edit().putInt("bg", v).apply();
                    apply.run();
                }));

        section(BsfIdioma.t("Posição"));
        content.addView(XvStyle.chips(game, new String[]{BsfIdioma.t("SUP. ESQ."),
                        BsfIdioma.t("SUP. DIR."), BsfIdioma.t("INF. ESQ."), BsfIdioma.t("INF. DIR.")},
                -1, v -> {
                    // Odd choices sit on the right and choices 2–3 at the bottom: for example
                    // choice 1 stores x = 1 and y = 0.13, choice 2 stores x = 0.01 and y = 1.
                    float px = (v == 1 || v == 3) ? 1f : 0.01f;
                    float py = (v < 2) ? 0.13f : 1f;
                    mp.edit().putFloat("x", px).putFloat("y", py).apply();
                    apply.run();
                }));
        gap();
        hint(BsfIdioma.t("Na partida, segure o dedo no contador de FPS por meio segundo e arraste para onde quiser."));
        // Without a monitor only the stored position can be cleared; the drag button needs a live
        // monitor to move.
        if (mon == null) {
            XvStyle.SlantButton back = new XvStyle.SlantButton(game, BsfIdioma.t("POSIÇÃO PADRÃO"), false);
            back.setOnClickListener(v -> mp.edit().remove("x").remove("y").apply());
            LinearLayout r = row();
            r.addView(back, weight());
            content.addView(r);
        } else {
            LinearLayout r = row();
            XvStyle.SlantButton move = new XvStyle.SlantButton(game, BsfIdioma.t("MOVER COM O DEDO"), true);
            move.setOnClickListener(v -> {
                // The monitor is switched on first so there is something visible to drag once the
                // menu closes.
                if (!mp.getBoolean("enabled", false)) {
                    mp.edit().putBoolean("enabled", true).apply();
                }
                close();
                mon.bringToFront();
                // An empty callback, as nothing here needs to happen when the move ends.
                mon.startMove(() -> { });
            });
            r.addView(move, weight());
            XvStyle.SlantButton back = new XvStyle.SlantButton(game, BsfIdioma.t("POSIÇÃO PADRÃO"), false);
            back.setOnClickListener(v -> mon.resetPosition());
            r.addView(back, weight());
            content.addView(r);
        }
    }

    // ===== reinício =====

    private String restartState() {
        // Nenhuma configuração exige relançar o jogo, então a barra de reinício fica invisível.
        return "";
    }

    /**
     * Compares against the snapshot taken in open(), so the bar appears only for changes made
     * while the menu is open.
     */
    private void updateRestartBar() {
        restartBar.setVisibility(restartState().equals(restartSnapshot) ? GONE : VISIBLE);
    }

    // ===== editor de layout =====

    private void startLayoutEditor() {
        // Without a pad there is nothing to edit, and the menu stays open.
        final VirtualPadView pad = host.pad();
        if (pad == null) {
            return;
        }
        // The menu closes first; editBar is set next, so open() stays blocked until the editor
        // finishes.
        close();
        editBar = new EditBar(pad);
        parent.addView(editBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        editBar.bringToFront();
        final EditBar bar = editBar;
        // centraliza a barra na horizontal, a 36% da altura
        bar.post(() -> {
            // Translations are relative to where layout placed the bar, so its left and top are
            // subtracted; with a parent 1000 px tall, a bar 200 px tall laid out at top 400,
            // translationY is 360 − 100 − 400 = −140, putting its centre at 360.
            bar.setTranslationX((parent.getWidth() - bar.getWidth()) / 2f - bar.getLeft());
            bar.setTranslationY(parent.getHeight() * 0.36f
                    - bar.getHeight() / 2f - bar.getTop());
        });
        // The pad reports each selection change to the bar so its label, hide button and size
        // slider follow the touched control.
        pad.setEditMode(true, editBar::onSelection);
    }

    /**
     * Safe to call when the editor was never opened: each step checks for null, and editBar is
     * cleared so open() works again.
     */
    private void finishLayoutEditor() {
        VirtualPadView pad = host.pad();
        if (pad != null) {
            pad.setEditMode(false, null);
        }
        if (editBar != null) {
            parent.removeView(editBar);
        }
        editBar = null;
    }

    /**
     * Floating editor panel shown over the game while the pad is in edit mode; it reads and
     * changes the pad's current selection, keeping its label, hide button and size slider in step
     * through onSelection().
     */
    private final class EditBar extends LinearLayout {
        private final VirtualPadView pad;
        private final TextView label;
        private final FrameLayout sliderHolder;
        private final XvStyle.SlantButton hideBtn;

        EditBar(final VirtualPadView pad) {
            super(XvMenu.this.game);
            this.pad = pad;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setBackground(XvStyle.panel(game, 230, 10));
            setPadding(dp(14), dp(10), dp(14), dp(10));
            setClickable(true);

            XvStyle.OutlinedText title = XvStyle.title(game, BsfIdioma.t("EDITOR DE LAYOUT"), 18);
            title.gradient(0xFFFFE9A0, 0xFFFFB300, 0xFFE65100);
            addView(title);

            label = XvStyle.body(game, BsfIdioma.t("Toque e arraste um botão"), 13, 0xFFF5F7FF);
            label.setPadding(0, dp(2), 0, dp(2));
            addView(label);

            sliderHolder = new FrameLayout(game);
            addView(sliderHolder, new LinearLayout.LayoutParams(dp(470),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Builds the size slider for the current selection before any selection event arrives.
            buildSlider();
            // Changes go straight to the pad, with no extra apply step.
            addView(XvStyle.slider(game, BsfIdioma.t("Opacidade dos botões"), 15, 100,
                    Math.round(pad.padOpacity() * 100f), "%", v -> pad.setPadOpacity(v / 100f)),
                    new LinearLayout.LayoutParams(dp(470), ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout btns = new LinearLayout(game);
            btns.setPadding(0, dp(4), 0, 0);
            hideBtn = new XvStyle.SlantButton(game, BsfIdioma.t("OCULTAR"), false);
            hideBtn.setTextSize(12);
            // Ignores controls that canHide() rejects, then refreshes the bar so the label and
            // button text show the new hidden state.
            hideBtn.setOnClickListener(v -> {
                int sel = pad.editSelection();
                if (!canHide(sel)) {
                    return;
                }
                pad.setEditOff(!pad.editOff());
                onSelection(pad.editSelection());
            });
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hp.rightMargin = dp(2);
            btns.addView(hideBtn, hp);
            // Only the slider is rebuilt, since resetting one button changes its size but not its
            // selection or hidden state.
            btns.addView(btn(BsfIdioma.t("BOTÃO PADRÃO"), false, () -> {
                pad.resetSelected();
                buildSlider();
            }));
            btns.addView(btn(BsfIdioma.t("TUDO PADRÃO"), false, () -> {
                pad.resetAllLayout();
                onSelection(pad.editSelection());
            }));
            // Same exit as the back button.
            btns.addView(btn(BsfIdioma.t("✔ CONCLUIR"), true, XvMenu.this::finishLayoutEditor));
            addView(btns);

            // arrastar pelo título move a barra
            title.setOnTouchListener(new OnTouchListener() {
                // Offset between the finger and the bar's translation at touch-down, so the bar
                // keeps that offset while dragged instead of snapping to the finger.
                float sx, sy;

                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        sx = e.getRawX() - getTranslationX();
                        sy = e.getRawY() - getTranslationY();
                    } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        setTranslationX(e.getRawX() - sx);
                        setTranslationY(e.getRawY() - sy);
                    }
                    // Consuming every event is what keeps the move events arriving after the down.
                    return true;
                }
            });
            // Starts in the nothing-selected state.
            onSelection(-1);
        }

        private View btn(String text, boolean active, Runnable r) {
            XvStyle.SlantButton b = new XvStyle.SlantButton(game, text, active);
            b.setTextSize(12);
            b.setOnClickListener(v -> r.run());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(2);
            b.setLayoutParams(lp);
            return b;
        }

        /**
         * A negative control means nothing is selected; the hidden flag is read only for a real
         * selection.
         */
        void onSelection(int control) {
            boolean disabled = control >= 0 && pad.editOff();
            label.setText(control < 0 ? BsfIdioma.t("Toque e arraste um botão")
                    : BsfIdioma.t("Selecionado: ") + controlName(control) + (disabled ? BsfIdioma.t("  (oculto no jogo)") : ""));
            hideBtn.setText(BsfIdioma.t(disabled ? "MOSTRAR" : "OCULTAR"));
            hideBtn.setActive(disabled);
            // Controls that can't be hidden get a dimmed button; taps on it are still ignored by
            // the click listener.
            hideBtn.setAlpha(canHide(control) ? 1f : 0.4f);
            buildSlider();
        }

        /**
         * The slider is recreated rather than updated so its starting value and title follow the
         * current selection and pad.editScale().
         */
        private void buildSlider() {
            sliderHolder.removeAllViews();
            int control = pad.editSelection();
            int min = 50, max = 200;
            // The scale is shown in percent clamped to 50..200, so 2.4 shows as 200 and 0.3 as 50.
            int pct = Math.max(min, Math.min(max, Math.round(pad.editScale() * 100f)));
            String name = control < 0 ? BsfIdioma.t("Tamanho geral")
                    : BsfIdioma.t("Tamanho: ") + controlName(control);
            sliderHolder.addView(XvStyle.slider(game, name, min, max, pct, "%",
                    v -> pad.setEditScale(v / 100f)),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /** Analógicos e engrenagem não podem sumir da tela. */
        private boolean canHide(int control) {
            // Rejects no selection and indices 0, 1 and 13, which controlName() names as the two
            // analog sticks and the gear.
            return control >= 0 && control != 0 && control != 1 && control != 13;
        }
    }

    /** Nome legível de um índice de controle do VirtualPadView. */
    static String controlName(int c) {
        switch (c) {
            case 0:
                return "ANALÓGICO ESQUERDO";
            case 1:
                return "ANALÓGICO DIREITO";
            case 2:
                return "DIRECIONAL";
            case 3:
                return "A";
            case 4:
                return "B";
            case 5:
                return "X";
            case 6:
                return "Y";
            case 7:
                return "LB";
            case 8:
                return "RB";
            case 9:
                return "LT";
            case 10:
                return "RT";
            case 11:
                return "BACK";
            case 12:
                return "START";
            case 13:
                return "ENGRENAGEM";
            case 15:
                return "ESPECIAL 1 (RT+X)";
            case 16:
                return "ESPECIAL 2 (RT+Y)";
            case 17:
                return "ESPECIAL 3 (RT+B)";
            case 18:
                return "ESPECIAL 4 (RT+A)";
            case 19:
                return "MIRA (RB)";
            case 20:
                return "DEFESA (LB)";
            case 21:
                return "ULTIMATE 1 (LT+RT+X)";
            case 22:
                return "ULTIMATE 2 (LT+RT+Y)";
            case 23:
                return "EVASIVA (LT+RT+A)";
            // Index 14 and any index outside 0–23 come out as "?".
            default:
                return "?";
        }
    }

    // ===== helpers de UI =====

    private void section(String title) {
        // The title is upper-cased in the default locale before drawing.
        XvStyle.OutlinedText t = XvStyle.title(game, title.toUpperCase(), 15);
        t.color(0xFFFFB300);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(14);
        lp.bottomMargin = dp(4);
        content.addView(t, lp);
    }

    private void hint(String text) {
        TextView t = XvStyle.body(game, text, 12, 0xFF9FB2D0);
        t.setPadding(0, 0, 0, dp(6));
        content.addView(t);
    }

    private void gap() {
        space(6);
    }

    private void space(int dp) {
        // A 1 px wide view whose height is the requested dp gives fixed vertical spacing in the
        // column.
        content.addView(new View(game), new LinearLayout.LayoutParams(1, dp(dp)));
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(game);
        r.setPadding(0, dp(4), 0, dp(4));
        return r;
    }

    /**
     * Equal shares of the row's width, each with a small right gap.
     */
    private LinearLayout.LayoutParams weight() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.rightMargin = dp(4);
        return lp;
    }

    /**
     * Converts through XvStyle with the activity's display metrics.
     */
    private int dp(float v) {
        return XvStyle.dp(game, v);
    }

    /** Desenha as sete esferas lado a lado, centralizadas na vertical. */
    private static final class SevenBalls extends View {
        /**
         * Created once and reused by every draw; only their bounds change.
         */
        private final XvStyle.DragonBall[] balls = new XvStyle.DragonBall[7];

        SevenBalls(Activity ctx) {
            super(ctx);
            for (int i = 0; i < 7; i++) {
                balls[i] = new XvStyle.DragonBall(10, i + 1);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Ball size is the smaller of the height and width / 7.4, with the rest split into six
            // gaps; at 450 × 90 px, d = 60.8 and gap ≈ 4.07, so the last ball ends exactly at 450.
            float d = Math.min(getHeight(), getWidth() / 7.4f);
            float gap = (getWidth() - 7 * d) / 6f;
            for (int i = 0; i < 7; i++) {
                int cx = Math.round(i * (d + gap));
                int cy = Math.round((getHeight() - d) / 2f);
                balls[i].setBounds(cx, cy, Math.round(cx + d), Math.round(cy + d));
                balls[i].draw(canvas);
            }
        }
    }
}
