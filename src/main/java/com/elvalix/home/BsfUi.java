/*
 * Builds the styled views for the dark, translucent BSF menu: slanted buttons, orange section
 * labels, title/subtitle rows, row spacing, a modal dialog, a floating toast and a monospace
 * scroll box. Every size is given in dp, multiplied by the density from dp(a) and cut to whole
 * pixels. The dialog method stacks title, orange strip, optional message, optional content and
 * option buttons in one vertical panel inside a dimmed full-screen FrameLayout, and message wraps
 * it for one or two buttons. Fonts, outlined text and panel backgrounds come from XvStyle. Toast
 * is the only method that moves itself onto the UI thread.
 */
package com.elvalix.home;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gartetra.port.ui.XvStyle;

/**
 * Primitivas visuais do menu BSF: painéis translúcidos escuros e uma fita
 * laranja. Tudo baseado em XvStyle pra fonte, texto outline e cores.
 */
final class BsfUi {

    private BsfUi() {}

    // ---- paleta ----
    static final int VEU = 0x55000000;
    /** Opacidade base dos menus/popups. */
    static final int ALFA_JANELA = 175;

    /**
     * Pixels per dp. For example, at density 2.75 a padding of 18 dp becomes (int)(18*2.75) = 49
     * px after truncation.
     */
    static float dp(Activity a) {
        return a.getResources().getDisplayMetrics().density;
    }

    // ---- componentes ----

    /** Botão slanted (diagonal); ativo = opção destacada. */
    static TextView slant(Activity a, String texto, boolean ativo, View.OnClickListener click) {
        // The active flag lets XvStyle draw the highlighted variant, which dialog uses to mark the
        // default option.
        XvStyle.SlantButton b = new XvStyle.SlantButton(a, texto, ativo);
        b.setTextSize(12);
        float d = dp(a);
        b.setPadding((int) (18 * d), (int) (7 * d), (int) (18 * d), (int) (7 * d));
        b.setGravity(Gravity.CENTER);
        b.setOnClickListener(click);
        return b;
    }

    /** Rótulo de seção em laranja. */
    static TextView section(Activity a, String texto) {
        float d = dp(a);
        // Orange text at 11 sp with wide letter spacing. The 14 dp top padding separates each
        // section from the rows above it.
        TextView t = XvStyle.body(a, texto, 11, 0xFFFFB300);
        t.setLetterSpacing(0.14f);
        t.setPadding((int) (2 * d), (int) (14 * d), 0, (int) (4 * d));
        return t;
    }

    /**
     * Linha padrão: título + subtítulo, e um controle opcional à direita.
     * A view do subtítulo fica na tag da linha, pra quem precisar.
     */
    static LinearLayout row(Activity a, String titulo, String sub, View direita) {
        float d = dp(a);
        LinearLayout l = new LinearLayout(a);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setBackground(XvStyle.rowBg(a));
        l.setPadding((int) (12 * d), (int) (8 * d), (int) (8 * d), (int) (8 * d));
        LinearLayout txt = new LinearLayout(a);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(XvStyle.body(a, titulo, 14, 0xFFF5F7FF));
        // A null subtitle still gets a TextView with empty text, hidden as GONE. This keeps the
        // tag set below non-null, so callers can later fill it in and make it visible.
        TextView st = XvStyle.body(a, sub == null ? "" : sub, 11, 0xFF9FB2D0);
        st.setVisibility(sub == null ? View.GONE : View.VISIBLE);
        txt.addView(st);
        // Width 0 with weight 1 lets the text column take all the width left over after the
        // optional right-hand control.
        l.addView(txt, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (direita != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = (int) (d * 10);
            l.addView(direita, lp);
        }
        // Callers fetch the subtitle TextView through getTag() to update it after the row is
        // built.
        l.setTag(st);
        return l;
    }

    /** Params pra empilhar linhas. */
    static LinearLayout.LayoutParams gap(Activity a) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gives a 6 dp gap under each row stacked with these params.
        lp.bottomMargin = (int) (dp(a) * 6);
        return lp;
    }

    // ---- diálogos / toasts no estilo ----

    /**
     * Diálogo modal no estilo: painel escuro, título com gradiente laranja,
     * corpo opcional e, embaixo, no canto, as opções: botão slanted
     * ativo = opção padrão. Entra com animação 3D (giro em X + escala).
     */
    static Dialog dialog(Activity a, String title, CharSequence msg, View conteudo,
                         boolean conteudoCresce, String[] labels, Runnable[] acoes, int indice) {
        float d = dp(a);
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        // The full-screen translucent theme makes the root FrameLayout cover the screen, so the
        // VEU colour dims everything behind the panel.
        Dialog dlg = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding((int) (20 * d), (int) (16 * d), (int) (20 * d), (int) (14 * d));
        panel.setBackground(XvStyle.panel(a, ALFA_JANELA, 16));
        panel.setElevation(16 * d);
        // Taps on the panel are consumed here and never reach the root's dismiss-on-tap listener.
        panel.setClickable(true);

        XvStyle.OutlinedText t = XvStyle.title(a, title, 20);
        t.gradient(0xFFFFE9A0, 0xFFFFB300, 0xFFE65100);
        panel.addView(t);
        View fita = new View(a);
        fita.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFB300, 0x00FFB300}));
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (2 * d));
        fp.setMargins(0, (int) (4 * d), 0, (int) (8 * d));
        panel.addView(fita, fp);

        // A null or empty message adds no body view.
        if (msg != null && msg.length() > 0) {
            TextView corpo = XvStyle.body(a, msg.toString(), 14, 0xFFF5F7FF);
            corpo.setLineSpacing(0, 1.1f);
            panel.addView(corpo);
        }
        if (conteudo != null) {
            // Height 0 with weight 1 makes the content fill the panel's leftover height. This only
            // has an effect because the panel gets a fixed height when conteudoCresce is true.
            LinearLayout.LayoutParams cp = conteudoCresce
                    ? new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)
                    : new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.topMargin = (int) (6 * d);
            panel.addView(conteudo, cp);
        }
        if (labels != null && labels.length > 0) {
            LinearLayout opcoes = new LinearLayout(a);
            opcoes.setGravity(Gravity.END);
            opcoes.setPadding(0, (int) (12 * d), 0, 0);
            for (int i = 0; i < labels.length; i++) {
                // A label with no matching Runnable only closes the dialog.
                Runnable acao = (acoes != null && i < acoes.length) ? acoes[i] : null;
                // An indice outside 0..labels.length-1, such as -1, leaves every button
                // unhighlighted.
                TextView b = slant(a, labels[i], i == indice, v -> {
                    // The dialog is dismissed before the action runs, so an action can open
                    // another dialog.
                    dlg.dismiss();
                    if (acao != null) acao.run();
                });
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                bp.leftMargin = (int) (8 * d);
                opcoes.addView(b, bp);
            }
            panel.addView(opcoes);
        }

        FrameLayout raiz = new FrameLayout(a);
        raiz.setBackgroundColor(VEU);
        raiz.setOnClickListener(v -> dlg.dismiss());
        // Width is capped both by screen share and by dp. For example, with 1080 px width at
        // density 2.75, a fixed-size dialog gives min(540, 1540) = 540 px and a growing one gives
        // min(799.2, 2145) = 799 px. A growing dialog also takes 86% of the screen height.
        int w = (int) Math.min(dm.widthPixels * (conteudoCresce ? 0.74f : 0.5f),
                (conteudoCresce ? 780 : 560) * d);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(w,
                conteudoCresce ? (int) (dm.heightPixels * 0.86f)
                        : ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        raiz.addView(panel, pp);
        dlg.setContentView(raiz);
        dlg.show();
        if (dlg.getWindow() != null) {
            // Copies the activity's system UI flags onto the dialog's decor view, so the bars stay
            // as the activity had them.
            dlg.getWindow().getDecorView().setSystemUiVisibility(
                    a.getWindow().getDecorView().getSystemUiVisibility());
        }
        // A large camera distance keeps the -18° X tilt from looking stretched. The panel starts
        // transparent at 90% scale and springs to normal over 300 ms with a slight overshoot.
        panel.setCameraDistance(7000 * d);
        panel.setAlpha(0f);
        panel.setScaleX(0.9f);
        panel.setScaleY(0.9f);
        panel.setRotationX(-18f);
        panel.animate().alpha(1).scaleX(1).scaleY(1).rotationX(0)
                .setDuration(300).setInterpolator(new OvershootInterpolator(1f)).start();
        return dlg;
    }

    /** Diálogo simples: título + mensagem + OK (+ cancelar opcional). */
    static Dialog message(Activity a, String title, CharSequence msg,
                          String ok, Runnable acao, String cancelar) {
        // With no cancel label there is one button at index 0, which is the default. Otherwise the
        // order is [cancel, ok], ok at index 1 is highlighted, and cancel has a null action, so it
        // only dismisses.
        if (cancelar == null) {
            return dialog(a, title, msg, null, false,
                    new String[]{ok}, new Runnable[]{acao}, 0);
        }
        return dialog(a, title, msg, null, false,
                new String[]{cancelar, ok}, new Runnable[]{null, acao}, 1);
    }

    /** Toast flutuante no estilo: texto claro em cápsula escura, some sozinho. */
    static void toast(Activity a, CharSequence texto) {
        // Running through runOnUiThread lets callers on any thread show a toast. If the activity
        // has no content root, nothing is shown.
        a.runOnUiThread(() -> {
            ViewGroup root = a.findViewById(android.R.id.content);
            if (root == null) return;
            float d = dp(a);
            TextView t = XvStyle.body(a, String.valueOf(texto), 13, 0xFFF5F7FF);
            t.setGravity(Gravity.CENTER);
            t.setPadding((int) (20 * d), (int) (10 * d), (int) (20 * d), (int) (10 * d));
            t.setBackground(XvStyle.panel(a, 240, 22));
            t.setElevation(30 * d);
            // Long texts wrap at 60% of the screen width.
            t.setMaxWidth((int) (a.getResources().getDisplayMetrics().widthPixels * 0.6f));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            lp.bottomMargin = (int) (28 * d);
            // The capsule is a child of the activity's content view, not a separate window, so it
            // only shows over this activity.
            root.addView(t, lp);
            t.setAlpha(0f);
            t.setTranslationY(30 * d);
            t.animate().alpha(1).translationY(0).setDuration(220).start();
            // 2600 ms after the fade-in starts, it fades out while sliding 20 dp down for 220 ms,
            // then removes itself from the root.
            t.postDelayed(() -> t.animate().alpha(0).translationY(20 * d).setDuration(220)
                    .withEndAction(() -> root.removeView(t)).start(), 2600);
        });
    }

    /** Caixa de texto rolável no estilo: fonte mono em painel escuro fino. */
    static View textBox(Activity a, String texto, boolean rolarFim) {
        float d = dp(a);
        TextView t = new TextView(a);
        t.setText(texto);
        t.setTextSize(10.5f);
        t.setTextColor(0xFFD8E4F5);
        t.setTypeface(Typeface.MONOSPACE);
        t.setTextIsSelectable(true);
        t.setPadding((int) (10 * d), (int) (10 * d), (int) (10 * d), (int) (10 * d));
        ScrollView s = new ScrollView(a);
        GradientDrawable p = new GradientDrawable();
        p.setColor(0xCC050B18);
        p.setCornerRadius(10 * d);
        // The border is one dp wide, truncated to whole pixels (2 px at density 2.75).
        p.setStroke((int) d, 0x55FFB300);
        s.setBackground(p);
        s.addView(t);
        // Posted so the jump to the bottom runs after layout, once the text height is known.
        // Calling it directly would scroll an unmeasured view.
        if (rolarFim) s.post(() -> s.fullScroll(ScrollView.FOCUS_DOWN));
        return s;
    }
}
