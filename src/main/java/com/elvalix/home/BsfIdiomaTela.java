/*
 * Builds the app-language picker: a tappable chip showing the current language code next to a
 * drawn globe, and a dialog listing an automatic option followed by the BsfIdioma catalogue in
 * rows of three. The chip opens the dialog through abrir. The dialog highlights the stored choice,
 * or the automatic card when nothing valid is stored. Tapping any other card hands its code to
 * BsfIdioma.muda, which saves it and recreates the activity, so the chip is rebuilt with the new
 * code.
 */
package com.elvalix.home;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gartetra.port.ui.XvStyle;

/** Seleção do idioma do app: chip da barra e diálogo com a lista de idiomas. */
final class BsfIdiomaTela {

    private BsfIdiomaTela() {
    }

    /** Ícone de globo de fio do chip. */
    private static final class Globo extends View {
        /**
         * One stroke-only paint is reused on every draw, so the circle, equator and curves all
         * render as outlines.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Globo(Context c) {
            super(c);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0xFFFFB300); // âmbar
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Drawing uses a 24-unit grid scaled to the view width, and the stroke width scales
            // with it; an 18dp icon at density 3 is 54 px wide, so s is 2.25 and the 9.5 radius
            // becomes about 21 px. The height is taken to equal the width, which holds for the
            // square size chip gives it.
            float s = getWidth() / 24f;
            canvas.scale(s, s);
            p.setStrokeWidth(1.8f);
            canvas.drawCircle(12, 12, 9.5f, p);
            canvas.drawLine(2.5f, 12, 21.5f, 12, p);
            // Two mirrored cubic curves run from the top pole (12, 2.5) to the bottom pole (12,
            // 21.5), forming the meridian lens of the globe.
            Path meio = new Path();
            meio.moveTo(12, 2.5f);
            meio.cubicTo(16, 6, 16, 18, 12, 21.5f);
            meio.moveTo(12, 2.5f);
            meio.cubicTo(8, 6, 8, 18, 12, 21.5f);
            canvas.drawPath(meio, p);
        }
    }

    /**
     * The label is fixed from BsfIdioma.sigla() when the chip is built; it changes only when a new
     * chip is created after muda recreates the activity.
     */
    static View chip(final BsfHomeActivity a) {
        final float d = BsfUi.dp(a);
        LinearLayout b = new LinearLayout(a);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPadding((int) (10 * d), 0, (int) (12 * d), 0);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xD02A4A78, 0xC0122440, 0xB00A1628});
        bg.setCornerRadius(18 * d);
        bg.setStroke((int) (1.2f * d), 0xB0FFB300); // âmbar
        b.setBackground(bg);
        b.addView(new Globo(a), new LinearLayout.LayoutParams((int) (18 * d), (int) (18 * d)));
        TextView tx = XvStyle.body(a, BsfIdioma.sigla() + "  ▾", 12.5f, 0xFFF5F7FF);
        tx.setLetterSpacing(0.04f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) (7 * d);
        b.addView(tx, lp);
        b.setClickable(true);
        b.setFocusable(true);
        // Passing false means a language change from the chip does not send the user back to the
        // settings screen.
        b.setOnClickListener(v -> abrir(a, false));
        b.setMinimumHeight((int) (34 * d));
        return b;
    }

    /** Diálogo com todos os idiomas, 3 por linha na ordem do catálogo. */
    static void abrir(final BsfHomeActivity a, final boolean reabrirConfig) {
        final float d = BsfUi.dp(a);
        String atual = BsfIdioma.escolhido();
        // BsfIdioma.escolhido returns null when no valid choice is stored, and mapping that to
        // "auto" makes the automatic card the selected one.
        final String escolhido = atual != null ? atual : "auto";
        // linha Automático (com a sigla do celular) seguida do catálogo BsfIdioma.IDIOMAS
        final String[][] ops = new String[BsfIdioma.IDIOMAS.length + 1][];
        // The automatic label shows where the phone maps to; a Mexican Spanish locale gives
        // es-419, so the label reads "Automático · ES-LA".
        ops[0] = new String[]{"auto", "AUTO",
                BsfIdioma.e("Automático", "Automatic") + " · " + BsfIdioma.sigla(BsfIdioma.doCelular())};
        // ops has one row more than IDIOMAS; with the 18 catalogue rows it holds 19 entries, and
        // the copied rows are only read here.
        System.arraycopy(BsfIdioma.IDIOMAS, 0, ops, 1, BsfIdioma.IDIOMAS.length);

        ScrollView sv = new ScrollView(a);
        sv.setVerticalScrollBarEnabled(false);
        final LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        sv.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The one-element array lets the card click handlers reach the dialog, which is created
        // only after every card exists; a click before that just skips the dismiss.
        final Dialog[] dg = new Dialog[1];

        LinearLayout row = null;
        for (int i = 0; i < ops.length; i++) {
            // Every third index starts a new row, so 19 entries make 7 rows with a single card in
            // the last; only rows after the first get a top gap.
            if (i % 3 == 0) {
                row = new LinearLayout(a);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (38 * d));
                if (i > 0) {
                    rp.topMargin = (int) (6 * d);
                }
                body.addView(row, rp);
            }
            final String cod = ops[i][0];
            final boolean sel = cod.equals(escolhido);
            LinearLayout card = new LinearLayout(a);
            card.setGravity(Gravity.CENTER_VERTICAL);
            int padH = (int) (8 * d);
            card.setPadding(padH, 0, padH, 0);
            GradientDrawable cbg = sel ? new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFFFFE9A0, 0xFFFFB300, 0xFFE65100})
                    : new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x80223F6B, 0x60100240});
            cbg.setCornerRadius(6 * d);
            // The border is at least 1 px even when the density is below 1.
            cbg.setStroke(Math.max(1, (int) d), sel ? 0xFFFFF3C4 : 0x60FFB300);
            card.setBackground(cbg);
            TextView tg = XvStyle.body(a, ops[i][1], 9f, sel ? 0xFFFFE9A0 : 0xFF7FD3FF);
            tg.setGravity(Gravity.CENTER);
            GradientDrawable tgbg = new GradientDrawable();
            tgbg.setCornerRadius(10 * d);
            tgbg.setColor(sel ? 0xFF0A0F1A : 0xFF123A64);
            tg.setBackground(tgbg);
            card.addView(tg, new LinearLayout.LayoutParams((int) (46 * d), (int) (20 * d)));
            TextView nome = XvStyle.body(a, ops[i][2], 12.5f, sel ? 0xFF0A0F1A : 0xFFF5F7FF);
            nome.setSingleLine(true);
            nome.setEllipsize(TextUtils.TruncateAt.END);
            // Zero width with weight 1 gives the name whatever space is left after the 46dp tag;
            // the single line with an end ellipsis keeps long names inside the fixed 38dp row.
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            nlp.leftMargin = padH;
            card.addView(nome, nlp);
            if (sel) {
                TextView ok = XvStyle.body(a, "✓", 14f, 0xFF0A0F1A);
                ok.setTypeface(Typeface.DEFAULT_BOLD);
                card.addView(ok);
            }
            card.setClickable(true);
            card.setOnClickListener(c -> {
                if (dg[0] != null) dg[0].dismiss();
                // Tapping the card that is already selected only closes the dialog, so no save or
                // activity recreation happens.
                if (!sel) {
                    BsfIdioma.muda(a, a.prefs(), cod, reabrirConfig);
                }
            });
            // Equal weights give each card a third of the row; only the second and third cards get
            // a left gap.
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            if (i % 3 > 0) {
                cp.leftMargin = (int) (6 * d);
            }
            row.addView(card, cp);
        }
        // completa a última linha para os cards não esticarem largura toda
        while (row != null && row.getChildCount() < 3) {
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            vp.leftMargin = (int) (6 * d);
            row.addView(new View(a), vp);
        }

        // The dialog is created last, after the grid is complete, and stored in dg[0] for the card
        // handlers.
        dg[0] = BsfUi.dialog(a, BsfIdioma.e("IDIOMA DO APP", "APP LANGUAGE"), BsfIdioma.e("Tela inicial, configurações, editor de botões e menu do jogo. O jogo também muda para este idioma quando tem os textos dele; se não tiver, fica em inglês.", "Home screen, settings, button editor and in-game menu. The game switches to this language too when it has the texts for it; otherwise it stays in English."), sv,
                true, new String[]{BsfIdioma.e("VOLTAR", "BACK")}, null, 0);
    }
}
