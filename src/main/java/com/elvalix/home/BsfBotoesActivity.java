/*
 * Hosts a full-screen editor for the on-screen gamepad: a dimmed background, a VirtualPadView
 * covering the screen, a header with instructions and a VOLTAR button, and an XvMenu bound to that
 * pad. Pad input goes to a sink that ignores every value, so the buttons can be moved and resized
 * without driving anything. The pad's menu opener toggles the menu, and the menu opens by itself
 * shortly after start. The layout is exported on every pause, whether the screen is left through
 * VOLTAR, the menu's exit or the system back.
 */
package com.elvalix.home;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartetra.port.gamepad.PadInputBridge;
import com.gartetra.port.gamepad.PadSettings;
import com.gartetra.port.gamepad.VirtualPadView;
import com.gartetra.port.ui.XvMenu;
import com.gartetra.port.ui.XvMonitor;
import com.gartetra.port.ui.XvStyle;

import java.io.InputStream;

public class BsfBotoesActivity extends Activity {

    private VirtualPadView pad;
    private XvMenu menu;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Also called from onResume, because the system can bring the bars back while the activity
        // is away.
        hideSystemBars();
        final float density = getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        // A missing or undecodable asset leaves bg null, and the screen falls back to the black
        // root under the shade.
        Bitmap bg = null;
        try (InputStream is = getAssets().open("bsf/background.jpg")) {
            bg = BitmapFactory.decodeStream(is);
        } catch (Exception ignored) {
        }
        if (bg != null) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(bg);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // At 0.45 alpha the black root shows through and darkens the picture.
            iv.setAlpha(0.45f);
            root.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        View shade = new View(this);
        // The three stops make the top and bottom edges darker than the middle, so the header
        // stays readable over the image.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x99050B18, 0x33050B18, 0x99050B18}));
        root.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The sink's body is empty, so presses made while editing the layout are dropped.
        PadInputBridge.setSink((keyCode, lx, ly, rx, ry, lt, rt) -> {
        });
        pad = new VirtualPadView(this);
        root.addView(pad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // This host has no monitor, and it ignores output-height and restart requests; exit only
        // closes this editor.
        menu = new XvMenu(this, new XvMenu.Host() {
            @Override public VirtualPadView pad() { return pad; }
            @Override public XvMonitor monitor() { return null; }
            @Override public void setOutputHeight(int dp) {}
            @Override public void restartGame() {}
            @Override public void exitGame() { finish(); }
        }, root);
        pad.setMenuOpener(() -> menu.toggle());

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackground(XvStyle.panel(this, 0xD7, 12));
        // Sizes are in dp and converted to pixels, e.g. at density 2.0 pl is 24 px and pv is 8 px.
        final int pl = (int) (12 * density), pv = (int) (4 * density);
        header.setPadding(pl, pv, (int) (6 * density), pv);
        header.setClickable(true);
        header.setElevation(8 * density);

        LinearLayout hInfo = new LinearLayout(this);
        hInfo.setOrientation(LinearLayout.VERTICAL);
        XvStyle.OutlinedText title = XvStyle.title(this, BsfIdioma.t("BOTÕES DE TOQUE"), 13);
        title.gradient(0xFFFFE9A0, 0xFFFFB300, 0xFFE65100);
        hInfo.addView(title);
        hInfo.addView(XvStyle.body(this,
                BsfIdioma.t("Engrenagem = menu · arraste para mover · pinça ou deslizante para o tamanho"),
                9.5f, 0xFF9FB2D0));
        header.addView(hInfo);

        TextView back = BsfUi.slant(this, BsfIdioma.t("VOLTAR"), true, v -> finish());
        back.setTextSize(11f);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.leftMargin = (int) (10 * density);
        header.addView(back, blp);

        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        hlp.topMargin = (int) (8 * density);
        // The header uses the same 10 dp left inset as the gap before the back button.
        hlp.leftMargin = blp.leftMargin;
        root.addView(header, hlp);

        setContentView(root);
        // The 250 ms delay runs after setContentView; the check skips the open if the activity is
        // closing or the user has already opened the menu.
        root.postDelayed(() -> {
            if (!isFinishing() && !menu.isOpen()) menu.open();
        }, 250);
    }

    @Override
    public void onBackPressed() {
        // The menu handles back first; the activity only closes when onBack returns false.
        if (menu != null && menu.onBack()) return;
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pad is told about the pause before its layout is exported.
        if (pad != null) pad.onHostPause();
        // Grava as posições atuais mesmo quando se sai sem usar o VOLTAR.
        dumpPadLayout();
    }

    // Exporta o layout atual dos botões virtuais (PadSettings.exportar).
    private void dumpPadLayout() {
        PadSettings.exportar(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
    }

    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
