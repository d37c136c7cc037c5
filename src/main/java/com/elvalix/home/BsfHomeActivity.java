/*
 * Builds the launcher's home screen entirely in code and routes the user from setup to starting
 * the game engine. The background is a muted looping trailer when the asset exists, otherwise a
 * slowly zooming still image. A title column, a menu and a status line sit on top of it.
 * `refresh()` reads the shared `BsfPrefs` to tell the user what is still missing, and it runs
 * again after every change. Changes come from the folder picker, GPU driver install or removal,
 * mod import, save swap and returning from other activities. Pickers and the download screen
 * report back through `onActivityResult`, keyed by the `REQ_*` codes. Slow installs run on named
 * background threads that post their results back with `runOnUiThread`.
 */
package com.elvalix.home;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.support.Main;
import com.solsarex.port.BsfBridge;
import com.solsarex.port.GpuDrivers;
import com.gartetra.port.gamepad.PadSettings;
import com.gartetra.port.ui.XvStyle;

import io.avm.r7.s;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Launcher principal com tema Dragon Ball Xenoverse.
 */
public class BsfHomeActivity extends Activity {

    /** Credito dos autores; aparece no rodape e nos logs. */
    static final String AUTORES = "Autor Um · Autor Dois";
    /**
     * Fully qualified class name given to `setClassName` in `play()`, so the engine activity is
     * looked up inside this app's own package.
     */
    private static final String MOTOR = "com.solsarex.port.LauncherActivity";
    /**
     * Request codes for `startActivityForResult`; each value must stay distinct because
     * `onActivityResult` tells pickers apart only by this number.
     */
    private static final int REQ_FOLDER = 1;
    private static final int REQ_DRIVER = 2;
    private static final int REQ_MOD = 3;
    private static final int REQ_SAVE = 4;
    private static final int REQ_BAIXAR = 5;

    /**
     * Created in `onCreate` only after `setContentView`, so `refresh()` and `onResume` check it
     * for null before using it.
     */
    private BsfPrefs prefs;
    private TextView status;
    /**
     * Filled by the first `menuButton` call; `animateHome` posts an animation on it, so it must be
     * assigned before that call.
     */
    private TextView playBtn;
    /**
     * Built lazily on the first `openConfig()` and reused afterwards; `refresh()` forwards to it
     * so an open panel shows the latest state.
     */
    private BsfConfig config;

    /** Video de trailer no fundo quando existe assets/bsf/trailer.mp4. */
    private MediaPlayer trailer;
    /**
     * Wraps the TextureView's SurfaceTexture for the MediaPlayer; kept so `stopTrailer` can
     * release it together with the player.
     */
    private Surface trailerSurface;
    /**
     * Only created when the trailer asset exists; while it is null, `fitTrailer` returns at once
     * and the still-image path is used instead.
     */
    private TextureView trailerView;

    /**
     * Builds the whole view tree first, then creates `prefs`, shows the first status and starts
     * the bundled-driver install in the background. Layout values are given in dp and multiplied
     * by `d`.
     */
    @Override
    protected void onCreate(Bundle b) {
        Main.Start(this);
        s.g(this);
        super.onCreate(b);
        BsfPadrao.aplica(this);
        PadSettings.exportar(this);
        // Keeps the display awake while this launcher is in front, since the user may sit on the
        // home screen while the trailer plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemBars();

        // Display density; every size below is dp times `d`. For example, with density 2.75 the
        // padding becomes (int)(22*2.75) = 60 px.
        final float d = getResources().getDisplayMetrics().density;
        final int pad = (int) (22 * d);

        FrameLayout root = new FrameLayout(this);
        // The black root shows whenever neither the trailer nor `background.jpg` renders, and
        // before the first video frame arrives.
        root.setBackgroundColor(0xFF000000);

        // Fundo: trailer do jogo em loop quando existe bsf/trailer.mp4.
        final android.widget.FrameLayout.LayoutParams full =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        // Exactly one background is added: a TextureView for the trailer, or an ImageView for the
        // still image, and nothing if the image fails to decode.
        if (assetExists("bsf/trailer.mp4")) {
            trailerView = new TextureView(this);
            trailerView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                    // `startTrailer` stops any earlier player first, so a surface that is handed
                    // out again does not leave two players running.
                    startTrailer(st);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
                    // Re-applies the crop transform, because the view's size feeds into the scale
                    // computed in `fitTrailer`.
                    fitTrailer();
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                    // Releases the player and its Surface before the texture goes away. Returning
                    // true lets the TextureView release the SurfaceTexture itself.
                    stopTrailer();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture st) {
                }
            });
            root.addView(trailerView, full);
        } else {
            // Sem trailer: imagem de fundo (bsf/background.jpg) com zoom lento.
            Bitmap bg = loadAssetBitmap("bsf/background.jpg");
            // When the image is missing or cannot be decoded, `loadAssetBitmap` returns null and
            // only the black root and the gradients remain.
            if (bg != null) {
                ImageView art = new ImageView(this);
                art.setImageBitmap(bg);
                art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                root.addView(art, full);
                // Two separate animators with the same duration, repeat mode and start moment keep
                // scaleX and scaleY equal. The picture zooms evenly to 112% over 18 s and back
                // again, forever.
                for (String prop : new String[]{"scaleX", "scaleY"}) {
                    ObjectAnimator zoom = ObjectAnimator.ofFloat(art, prop, 1.00f, 1.12f);
                    zoom.setDuration(18000);
                    zoom.setRepeatMode(ValueAnimator.REVERSE);
                    zoom.setRepeatCount(ValueAnimator.INFINITE);
                    zoom.start();
                }
            }
        }

        // Degradês escurecem a coluna esquerda e a base da tela.
        View shade = new View(this);
        // Gradient from nearly opaque dark blue on the left to fully transparent, so the title and
        // menu column stays readable over any frame of the trailer.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF0050B18, 0xC0081221, 0x40081221, 0x00000000}));
        root.addView(shade, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A second full-size overlay darkens only the lower part, where the footer and the status
        // line are drawn.
        View bottom = new View(this);
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xC0050B18, 0x00000000, 0x00000000}));
        root.addView(bottom, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Coluna esquerda: titulo e menu.
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        // The left inset is twice the normal padding, which pushes the title and menu away from
        // the screen edge.
        left.setPadding(pad * 2, (int) (4 * d), pad, 0);

        LinearLayout heroTitle = new LinearLayout(this);
        heroTitle.setOrientation(LinearLayout.VERTICAL);

        // Esferas do Dragao acima do titulo.
        LinearLayout balls = new LinearLayout(this);
        balls.setPadding((int) (4 * d), (int) (2 * d), 0, 0);
        // Clipping is turned off so the bobbing and rotating balls are not cut at the row's
        // bounds.
        balls.setClipChildren(false);
        balls.setClipToPadding(false);
        // Seven drawables, each given its index 1 to 7. Each is a 20dp square followed by a 5dp
        // gap, so the row is about 175dp wide.
        for (int i = 1; i <= 7; i++) {
            ImageView ball = new ImageView(this);
            int size = (int) (20 * d);
            ball.setImageDrawable(new XvStyle.DragonBall(size, i));
            LinearLayout.LayoutParams bp =
                    new LinearLayout.LayoutParams(size, size);
            bp.rightMargin = (int) (5 * d);
            balls.addView(ball, bp);
        }
        heroTitle.addView(balls);
        // Must run after all seven balls are added, because `animateBalls` iterates over the row's
        // current children.
        animateBalls(balls);

        // Logo com os botoes dos canais do YouTube sobrepostos.
        Bitmap logo = loadAssetBitmap("bsf/logo.png");
        if (logo != null) {
            ImageView shadowLogo = new ImageView(this);
            shadowLogo.setImageBitmap(logo);
            shadowLogo.setAdjustViewBounds(true);
            shadowLogo.setScaleType(ImageView.ScaleType.FIT_START);
            // The logo width is fixed at 290dp and the height keeps the bitmap's aspect ratio.
            // Multiplying before dividing keeps integer precision: a 1000x400 bitmap at density 2
            // gives logoW 580 and logoH 400*580/1000 = 232.
            int logoW = (int) (290 * d);
            int logoH = logo.getHeight() * logoW / logo.getWidth();
            FrameLayout shadowSlot = new FrameLayout(this);
            // Lets the channel tiles' elevation shadows draw outside the slot.
            shadowSlot.setClipChildren(false);
            shadowSlot.addView(shadowLogo,
                    new FrameLayout.LayoutParams(logoW, logoH));
            LinearLayout channels = new LinearLayout(this);
            channels.setOrientation(LinearLayout.HORIZONTAL);
            // `addChannel` returns without adding anything when its avatar asset fails to load, so
            // this row may hold two, one or no tiles.
            addChannel(channels, "bsf/yt_autor_dois.jpg", "AUTOR DOIS",
                    "https://youtube.com/@autordois");
            addChannel(channels, "bsf/yt_autor_um.jpg", "AUTOR UM",
                    "https://www.youtube.com/@autorum");
            // The channel row spans 46% of the logo width and starts at 55% of its height. For the
            // 580x232 example that is a 266 px wide row placed 127 px down, over the lower part of
            // the logo.
            FrameLayout.LayoutParams cp =
                    new FrameLayout.LayoutParams((int) (logoW * 0.46f),
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
            cp.topMargin = (int) (logoH * 0.55f);
            shadowSlot.addView(channels, cp);
            // The slot is pinned to the computed logo size, so the overlaid row cannot make the
            // title block taller.
            heroTitle.addView(shadowSlot, new LinearLayout.LayoutParams(logoW, logoH));
        } else {
            // Sem logo: titulo em texto contornado
            XvStyle.OutlinedText line1 = XvStyle.title(this, "DRAGON BALL", 26);
            line1.gradient(0xFFFFE9A0, 0xFFFFB300, 0xFFE65100).spacing(0.040f);
            heroTitle.addView(line1);
            XvStyle.OutlinedText line2 = XvStyle.title(this, "XENOVERSE", 40);
            line2.spacing(0.020f);
            heroTitle.addView(line2);
        }
        LinearLayout creditsLine = new LinearLayout(this);
        // Baseline alignment is off so the two outlined texts are centered vertically instead of
        // lined up on text baselines.
        creditsLine.setBaselineAligned(false);
        creditsLine.setGravity(Gravity.CENTER_VERTICAL);
        creditsLine.setPadding(0, (int) (1 * d), 0, (int) (2 * d));
        XvStyle.OutlinedText channelsLine = XvStyle.title(this, "SUBSCRIBE TO THE CHANNELS", 12);
        channelsLine.gradient(0xFFFFCFB4, 0xFFFF4A32, 0xFFDA1E16).spacing(0.050f);
        creditsLine.addView(channelsLine);
        XvStyle.OutlinedText teamLine = XvStyle.title(this, "·  CREATION TEAM", 12);
        teamLine.gradient(0xFFFFE9A0, 0xFFFFB300, 0xFFE65100).spacing(0.050f);
        LinearLayout.LayoutParams teamLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        teamLp.leftMargin = (int) (6 * d);
        creditsLine.addView(teamLine, teamLp);
        heroTitle.addView(creditsLine);
        // The two shine loops start at 1.6 s and 3.2 s so they sweep at different moments. The
        // `isFinishing` check keeps the loop from starting on an activity that is closing.
        channelsLine.postDelayed(() -> {
            if (!isFinishing()) {
                channelsLine.startShine(2000, 2600);
            }
        }, 1600);
        teamLine.postDelayed(() -> {
            if (!isFinishing()) {
                teamLine.startShine(2000, 2600);
            }
        }, 3200);
        LinearLayout signature = new LinearLayout(this);
        signature.setOrientation(LinearLayout.VERTICAL);
        // Assinatura ANDROID EDITION
        LinearLayout signatureLine = new LinearLayout(this);
        signatureLine.setOrientation(LinearLayout.HORIZONTAL);
        signatureLine.setGravity(Gravity.CENTER_VERTICAL);
        // Black italic sans-serif family for the "ANDROID EDITION" signature, paired below with
        // wide letter spacing and a blue glow.
        Typeface roundBold = Typeface.create("sans-serif-black", Typeface.ITALIC);
        XvStyle.ShimmerText edition =
                new XvStyle.ShimmerText(this, "ANDROID EDITION", 12.5f, 0xFF7FD3FF, 0xFFFFFFFF);
        edition.setTypeface(roundBold);
        edition.setLetterSpacing(0.16f);
        edition.setShadowLayer(6 * d, 0, 0, 0x8800B4FF);
        signatureLine.addView(edition);
        signature.addView(signatureLine);
        // Filete que se abre sob a assinatura
        View accent = new View(this);
        accent.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFB300, 0xAAFFB300, 0x00FFB300}));
        // A 300dp by 1.5dp rule under the signature. `animateSignature` starts it at scaleX 0 and
        // grows it from the left.
        LinearLayout.LayoutParams bar = new LinearLayout.LayoutParams(
                (int) (300 * d), (int) (1.5f * d));
        bar.topMargin = (int) (3 * d);
        signature.addView(accent, bar);
        heroTitle.addView(signature);
        // Sets the hidden starting state of the signature and rule right here in `onCreate`,
        // before the first frame is drawn, so they never flash at their final position.
        animateSignature(edition, accent);

        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(0, (int) (2 * d), 0, pad);
        // Labels pass through `BsfIdioma.t`. Only the first button is primary, which makes it
        // larger, and its reference is kept for the breathing animation.
        playBtn = menuButton(menu, BsfIdioma.t("▶  JOGAR"), true, 12, v -> play());
        menuButton(menu, BsfIdioma.t("CONFIGURAÇÕES"), false, 9.5f, v -> openConfig());
        menuButton(menu, BsfIdioma.t("IMPORTAR JOGO"), false, 9.5f, v -> chooseFolder());
        menuButton(menu, BsfIdioma.t("DRIVER DA GPU"), false, 9.5f, v -> chooseDriver());
        menuButton(menu, BsfIdioma.t("REGISTROS"), false, 9.5f, v -> showLogs());
        // `finishAndRemoveTask` also removes the task from the recent apps list, not only this
        // activity.
        menuButton(menu, BsfIdioma.t("SAIR"), false, 9.5f, v -> finishAndRemoveTask());

        left.addView(heroTitle);
        // Wraps the menu so that on short screens the buttons scroll under the title instead of
        // being pushed off screen.
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Sem clipping para as animacoes dos botoes nao serem cortadas.
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        menu.setClipChildren(false);
        scroll.addView(menu);
        // Height 0 with weight 1 gives the scroll view all the vertical space left under the title
        // block.
        left.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Coluna com 55% da largura da tela, no maximo 560dp.
        int maxW = (int) Math.min(getResources().getDisplayMetrics().widthPixels * 0.55f, 560 * d);
        root.addView(left, new FrameLayout.LayoutParams(maxW, ViewGroup.LayoutParams.MATCH_PARENT));
        // Called after the menu holds all its buttons and `playBtn` is set, since the method walks
        // the menu's children and posts on `playBtn`.
        animateHome(heroTitle, menu);

        // Rodape com a versao e os creditos
        TextView foot = XvStyle.body(this,
                "v" + versionName() + BsfIdioma.t("  ·  PC NATIVO  ·  Autor Um  ·  Autor Dois"), 11, 0xCCFFFFFF);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        fl.setMargins(0, 0, pad, (int) (12 * d));
        root.addView(foot, fl);

        // Linha de status: o que esta configurado e onde arrumar
        status = XvStyle.body(this, "", 12.5f, 0xFFFFE9A0);
        status.setGravity(Gravity.END);
        status.setShadowLayer(4 * d, 0, 1, 0xCC000000);
        // Limited to 42% of the screen width so long messages wrap inside the right side, beside
        // the left column that takes at most 55%.
        status.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.42f));
        FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        // A 34dp bottom margin puts the status line above the footer, which sits 12dp from the
        // bottom in the same corner.
        sl.setMargins(0, 0, pad, (int) (34 * d));
        root.addView(status, sl);

        // Seletor de idioma no canto superior direito.
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        cl.setMargins(0, (int) (14 * d), pad, 0);
        root.addView(BsfIdiomaTela.chip(this), cl);

        setContentView(root);
        // `prefs` exists only from here on; any `refresh()` before this line would have returned
        // early because of its null guard.
        prefs = new BsfPrefs(this);
        refresh();
        // A static flag, cleared before posting so the config panel reopens only once per setting.
        // The `post` defers the call until the root is attached and laid out.
        if (BsfIdioma.reabrirConfig) {
            BsfIdioma.reabrirConfig = false;
            root.post(this::openConfig);
        }
        // Instala os drivers que acompanham o APK e escolhe o padrao.
        new Thread(() -> {
            try {
                if (GpuDrivers.supported()) GpuDrivers.installBundled(this);
            } catch (Throwable t) { /* segue com o driver do sistema */ }
            runOnUiThread(() -> {
                // Runs whether the install succeeded, failed or was skipped, so a default is
                // picked from whatever drivers are installed at that moment.
                prefs.chooseDefaultDriver();
                refresh();
            });
        }, "drivers-embutidos").start();
    }

    /** Atualiza a linha de status conforme o que já foi configurado. */
    private void refresh() {
        // Returns early if called before the status view or prefs exist. `autoDetectGameDir` runs
        // on every call, so a folder found later is picked up. The checks are ordered and the
        // first failing one sets the message. For example, with access granted, a valid folder and
        // complete data but no `xaudio2_7.dll` in the folder or in its `bin`, the no-sound message
        // is shown.
        if (status == null || prefs == null) return;
        prefs.autoDetectGameDir();
        String dir = prefs.gameDir();
        if (!BsfPrefs.hasFileAccess()) {
            status.setText(BsfIdioma.t("Permita o acesso aos arquivos: toque em IMPORTAR JOGO."));
        } else if (dir == null) {
            status.setText(BsfIdioma.t("Toque em IMPORTAR JOGO para baixar o jogo ou escolher a pasta dele."));
        } else if (!BsfPrefs.isGameDir(dir)) {
            status.setText(BsfIdioma.t("A pasta escolhida não tem o DBXV.exe."));
        } else if (BsfPrefs.dadosFaltando(dir) > 0) {
            status.setText(BsfIdioma.t("Faltam os dados do jogo: toque em IMPORTAR JOGO e depois em BAIXAR JOGO."));
        } else if (!new File(dir, "xaudio2_7.dll").isFile()
                && !new File(dir, "bin/xaudio2_7.dll").isFile()) {
            status.setText(BsfIdioma.t("Pronto para jogar, mas SEM SOM: falta o xaudio2_7.dll na pasta do jogo."));
        } else {
            status.setText(BsfIdioma.t("Pronto para jogar."));
        }
        // O painel de Configuracoes reflete o que acabou de mudar
        if (config != null) config.refresh();
    }

    /**
     * Reads the package's versionName and strips the build suffixes; for example "2.1-bsf" becomes
     * "2.1". A null name or a lookup failure gives an empty string.
     */
    String versionName() {
        try {
            String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // Os sufixos do build nao entram nas telas
            return v == null ? "" : v.replace("-autor-um-autor-dois", "").replace("-bsf", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Starts the engine when prefs say the setup is ready; otherwise sends the user to the step
     * that is still missing.
     */
    private void play() {
        // With file access already granted, the missing piece is the game itself, so the download
        // screen opens. Without access, `chooseFolder` first explains the permission.
        if (!prefs.ready()) {
            // sem pasta valida: abre a tela de baixar o jogo ou escolher a pasta, conforme o acesso
            if (BsfPrefs.hasFileAccess()) openDownload();
            else chooseFolder();
            return;
        }
        BsfBridge.mark(this, "launcher BSF: JOGAR, pasta " + prefs.gameDir());
        // The game reads the picture size and frame generation under its own keys.
        int[] r = prefs.renderSize();
        prefs.p.edit().putInt("render_width", r[0]).putInt("render_height", r[1]).putFloat("render_aspect", (float) r[0] / r[1])
                .putInt("framegen_playing", prefs.choice(BsfPrefs.FPS, 3, 0) == 2 ? 1 : prefs.choice(BsfPrefs.FRAMEGEN, 4, 0) + 1).apply();
        Intent i = new Intent();
        i.setClassName(this, MOTOR);
        i.putExtra("play", true);
        i.putExtra("trailer", false);
        i.putExtra("bsf_motor", true);
        startActivity(i);
        // Passing 0 for both animations makes the switch to the engine instant, with no slide or
        // fade.
        overridePendingTransition(0, 0);
    }

    /**
     * Package-private accessor for the shared preferences object.
     */
    BsfPrefs prefs() { return prefs; }

    private void openConfig() {
        // One `BsfConfig` is kept for the life of the activity, so reopening shows the same panel
        // instance.
        if (config == null) config = new BsfConfig(this, prefs);
        config.open();
    }

    /** Chamado quando o painel de configuracoes fecha. */
    void onConfigClosed() {
        // Re-applies the immersive flags and refreshes the status after the panel closes, so any
        // change made inside it shows at once.
        hideSystemBars();
        refresh();
    }

    /** Abre a tela de baixar o jogo. */
    void openDownload() {
        // The result comes back under `REQ_BAIXAR`, which `onActivityResult` handles before its
        // RESULT_OK filter.
        startActivityForResult(new Intent(this, BsfBaixarActivity.class), REQ_BAIXAR);
    }

    void openControllerMap() {
        startActivity(new Intent(this, BsfControleActivity.class));
    }

    void openPadEditor() {
        startActivity(new Intent(this, BsfBotoesActivity.class));
    }

    /**
     * Uses the same order of checks as `refresh()` but without the audio-file check. When
     * everything passes, the folder path itself is the text.
     */
    String folderText() {
        String dir = prefs.gameDir();
        if (!BsfPrefs.hasFileAccess())
            return BsfIdioma.t("Permita o acesso aos arquivos para escolher a pasta do jogo.");
        if (dir == null) return BsfIdioma.t("Escolha a pasta do Xenoverse de PC (a que tem DBXV.exe).");
        if (!BsfPrefs.isGameDir(dir)) return BsfIdioma.t("Sem DBXV.exe em ") + dir;
        if (BsfPrefs.dadosFaltando(dir) > 0)
            return BsfIdioma.t("Faltam os dados do jogo em ") + dir;
        return dir;
    }

    void chooseFolder() {
        // Without all-files access, shows an explanation whose button opens this package's
        // all-files-access settings page. If that page cannot be opened, only a toast appears.
        if (!BsfPrefs.hasFileAccess()) {
            BsfUi.message(this, BsfIdioma.t("ACESSO AOS ARQUIVOS"),
                    BsfIdioma.t("O jogo lê os arquivos da pasta DRAGON BALL XENOVERSE. Na próxima tela, ligue \"Permitir acesso para gerenciar todos os arquivos\" e volte."),
                    BsfIdioma.t("PERMITIR"), () -> {
                        try {
                            startActivity(new Intent(
                                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception e) {
                            BsfUi.toast(this, BsfIdioma.t("Não deu para abrir a tela de permissão."));
                        }
                    }, BsfIdioma.t("CANCELAR"));
            return;
        }
        String dir = prefs.gameDir();
        // The "current folder" line is only included when the saved folder passes `isGameDir`. The
        // three labels line up by index with the three actions below.
        BsfUi.dialog(this, BsfIdioma.t("IMPORTAR JOGO"),
                (dir != null && BsfPrefs.isGameDir(dir)
                        ? BsfIdioma.t("Pasta atual: ") + dir + "\n\n" : "")
                        + BsfIdioma.t("Baixe o jogo pelo app ou escolha a pasta do Dragon Ball Xenoverse de PC, a que tem o DBXV.exe e os arquivos .cpk."),
                null, false,
                new String[]{BsfIdioma.t("CANCELAR"), BsfIdioma.t("BAIXAR JOGO"), BsfIdioma.t("ESCOLHER PASTA")},
                new Runnable[]{null, this::openDownload, () -> {
            try {
                // System folder-tree picker. Its result arrives as `REQ_FOLDER` and is turned into
                // a file path by `treeUriToPath`.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_FOLDER);
            } catch (Exception e) {
                BsfUi.toast(this, BsfIdioma.t("Não deu para abrir o seletor de pastas."));
            }
        }}, 2);
    }

    /** Converte a arvore de um DocumentsProvider de armazenamento no caminho real. */
    private static String treeUriToPath(Uri tree) {
        // The tree document id has the form volume:relative-path. For example, "primary:Games/XV"
        // maps to the external storage directory plus "/Games/XV", and "1A2B-3C4D:Games" maps to
        // "/storage/1A2B-3C4D/Games".
        String docId = DocumentsContract.getTreeDocumentId(tree);
        int i = docId.indexOf(':');
        // An id without a colon cannot be mapped, so the method returns null and the caller
        // quietly ignores the pick.
        if (i < 0) return null;
        String vol = docId.substring(0, i);
        String path = docId.substring(i + 1);
        String base = vol.equalsIgnoreCase("primary")
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + vol;
        // An empty relative path means the volume's root was picked, so the base path is returned
        // without a trailing slash.
        return path.isEmpty() ? base : base + "/" + path;
    }

    String driverText() {
        // Any Throwable from the support check is treated as "system driver only" rather than
        // crashing the settings text.
        try {
            if (!GpuDrivers.supported())
                return BsfIdioma.t("O do sistema (este celular não aceita outro driver).");
        } catch (Throwable t) {
            return BsfIdioma.t("O do sistema.");
        }
        GpuDrivers.Driver d = prefs.driver();
        // A null selection means the system driver. Experimental drivers get a stronger warning
        // than the others.
        return d == null ? BsfIdioma.t("O do sistema (padrão do celular).")
                : d.label() + (d.experimental()
                ? BsfIdioma.t(". Para testar: pode não abrir ou desenhar errado.")
                : BsfIdioma.t(". Se o jogo fechar ou a imagem quebrar, volte para o do sistema."));
    }

    void chooseDriver() {
        boolean supported;
        // Same guard as in `driverText`: a Throwable counts as unsupported.
        try {
            supported = GpuDrivers.supported();
        } catch (Throwable t) {
            supported = false;
        }
        if (!supported) {
            BsfUi.message(this, BsfIdioma.t("DRIVER DA GPU"),
                    BsfIdioma.t("Este celular usa o driver do sistema; ele não aceita outro."),
                    "OK", null, null);
            return;
        }
        List<GpuDrivers.Driver> drivers = GpuDrivers.installed(this);
        GpuDrivers.Driver current = prefs.driver();
        // As opcoes ficam em rolagem para caber na tela.
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        Dialog[] me = new Dialog[1]; // a linha fecha o proprio dialog antes de aplicar
        // The system row comes first and is checked when no driver is selected. It stores an empty
        // folder name, the value this class uses whenever it goes back to the system driver.
        addDriverRow(rows, BsfIdioma.t("SISTEMA"),
                BsfIdioma.t("O driver do próprio celular."), current == null, () -> {
                    prefs.selectDriver("");
                    driverChanged();
                }, me);
        // One row per installed driver, checked when its folder equals the current one. The
        // description falls back to a fixed text when the driver gives none.
        for (GpuDrivers.Driver d : drivers) {
            addDriverRow(rows, d.label().toUpperCase(Locale.ROOT),
                    d.experimental() ? BsfIdioma.t("Experimental: pode não abrir ou desenhar errado.")
                    : (d.description != null && !d.description.isEmpty() ? d.description
                            : BsfIdioma.t("Turnip (Mesa) para GPUs Adreno.")),
                    current != null && d.folder.equals(current.folder), () -> {
                        prefs.selectDriver(d.folder);
                        driverChanged();
                    }, me);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);

        // Seletor do .zip do driver
        Runnable pickZip = () -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/zip", "application/x-zip-compressed", "application/octet-stream"});
            try {
                startActivityForResult(i, REQ_DRIVER);
            } catch (Exception e) {
                BsfUi.toast(this, BsfIdioma.t("Não deu para abrir o seletor de arquivos."));
            }
        };
        String[] labels;
        Runnable[] actions;
        // With no installed drivers, the REMOVE button is left out. Actions line up with labels by
        // index.
        if (drivers.isEmpty()) {
            labels = new String[]{BsfIdioma.t("IMPORTAR .ZIP"), BsfIdioma.t("FECHAR")};
            actions = new Runnable[]{pickZip, null};
        } else {
            labels = new String[]{BsfIdioma.t("REMOVER"), BsfIdioma.t("IMPORTAR .ZIP"), BsfIdioma.t("FECHAR")};
            actions = new Runnable[]{() -> removeDriver(drivers), pickZip, null};
        }
        // `me[0]` is set only after all rows are built. Rows can only be tapped once the dialog is
        // shown, so their dismiss call finds it filled in.
        me[0] = BsfUi.dialog(this, BsfIdioma.t("DRIVER DA GPU"),
                BsfIdioma.t("Escolha o driver de vídeo que o jogo vai usar."),
                scroll, true, labels, actions, -1);
    }

    /** Uma linha do seletor; toca e troca. */
    private void addDriverRow(LinearLayout list, String label, String desc, boolean on,
                              Runnable act, Dialog me[]) {
        // Builds one tappable row with a title and a grey description. A check mark is appended
        // when `on` is true.
        final float d = BsfUi.dp(this);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackground(XvStyle.rowBg(this));
        int p = (int) (12 * d);
        int pv = (int) (8 * d);
        row.setPadding(p, pv, p, pv);
        // The row dismisses its dialog before running the action, so the toast or the next dialog
        // the action opens appears with the picker already closed.
        TextView t = BsfUi.slant(this, on ? label + "  ✓" : label, on, v -> {
            if (me[0] != null) me[0].dismiss();
            act.run();
        });
        t.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        row.addView(t, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView descView = XvStyle.body(this, desc, 11, 0xFF9FB2D0);
        descView.setPadding((int) (6 * d), (int) (4 * d), 0, 0);
        row.addView(descView);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (6 * d);
        list.addView(row, lp);
    }

    /**
     * Reuses `addDriverRow` with no row checked; each row deletes one driver's folder.
     */
    private void removeDriver(List<GpuDrivers.Driver> drivers) {
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        Dialog[] me = new Dialog[1];
        for (GpuDrivers.Driver d : drivers) {
            addDriverRow(rows, d.label().toUpperCase(Locale.ROOT),
                    BsfIdioma.t("Apaga este driver do aparelho."), false, () -> {
                        GpuDrivers.remove(this, d.folder);
                        // Compares with the stored "gpu_driver" value directly. If the removed
                        // driver was selected, the selection falls back to the system driver so it
                        // never points at a deleted folder.
                        if (d.folder.equals(prefs.p.getString("gpu_driver", ""))) {
                            prefs.selectDriver("");
                        }
                        driverChanged();
                        BsfUi.toast(this, BsfIdioma.t("Driver removido."));
                    }, me);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        me[0] = BsfUi.dialog(this, BsfIdioma.t("REMOVER DRIVER"), null, scroll, true,
                new String[]{BsfIdioma.t("CANCELAR")}, new Runnable[]{null}, -1);
    }

    /**
     * Refreshes the status first, then toasts the driver now in effect, reading it back from prefs
     * rather than from the tapped row.
     */
    private void driverChanged() {
        refresh();
        GpuDrivers.Driver d = prefs.driver();
        BsfUi.toast(this, BsfIdioma.t("Driver: ") + (d == null ? BsfIdioma.t("sistema") : d.label()));
    }

    /**
     * Installs on a background thread. The toast appears right away, and the result dialog follows
     * on the UI thread.
     */
    private void importDriver(Uri zip) {
        BsfUi.toast(this, BsfIdioma.t("Instalando o driver…"));
        new Thread(() -> {
            String msg;
            GpuDrivers.Driver d = null;
            try {
                d = GpuDrivers.install(this, zip);
                msg = BsfIdioma.t("Driver instalado: ") + d.label()
                        + (d.description != null && !d.description.isEmpty() ? "\n\n" + d.description : "");
            } catch (Throwable t) {
                msg = BsfIdioma.t("Não deu para instalar o driver: ") + t.getMessage();
            }
            // Copies into effectively final locals because the UI lambda cannot capture `d` and
            // `msg`, which are assigned in the try and catch blocks.
            GpuDrivers.Driver dd = d;
            String text = msg;
            runOnUiThread(() -> {
                // On failure `dd` is null, so the previous selection stays in place and only the
                // error is shown.
                if (dd != null) prefs.selectDriver(dd.folder); // importado ja fica selecionado
                refresh();
                BsfUi.message(this, BsfIdioma.t("DRIVER DA GPU"), text, "OK", null, null);
            });
        }, "importar-driver").start();
    }

    /** Se o driver escolhido deixou marca de sessao que nao terminou limpa, oferece voltar. */
    private void checkDriverTrial() {
        // `getExternalFilesDir` can return null when shared storage is unavailable; then no marker
        // can exist and nothing is offered.
        File marker = getExternalFilesDir(null) == null ? null
                : new File(getExternalFilesDir(null), "gpu_driver_testing");
        if (marker == null || !marker.isFile()) return;
        // The marker is deleted before asking, so the prompt shows once per marker even if the
        // user just closes it.
        marker.delete(); // avisa uma vez so
        final GpuDrivers.Driver tried = prefs.driver();
        // With the system driver already selected, there is nothing to go back to, so no prompt
        // appears.
        if (tried == null) return;
        BsfUi.message(this, BsfIdioma.t("O JOGO FECHOU"),
                BsfIdioma.t("O jogo fechou usando o driver ") + tried.label()
                        + BsfIdioma.t(". Ele pode não ser compatível com este celular. Voltar para o driver do sistema?"),
                BsfIdioma.t("VOLTAR PARA O SISTEMA"), () -> {
                    prefs.selectDriver("");
                    refresh();
                }, BsfIdioma.t("MANTER"));
    }

    /** Le so os ultimos bytes de um arquivo. */
    private static String tail(File f, int max) {
        // A missing path, a directory or any read error all give an empty string, which callers
        // treat as "no log".
        if (f == null || !f.isFile()) return "";
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            long len = r.length();
            // Reads at most the last `max` bytes. For example, with len 10000 and max 3000 it
            // seeks to byte 7000 and reads 3000 bytes; a 500-byte file is read whole from offset
            // 0.
            long from = Math.max(0, len - max);
            r.seek(from);
            byte[] b = new byte[(int) (len - from)];
            r.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Gathers the tails of three fixed crash and exit files, then the end of the newest session
     * log, into one text box.
     */
    void showLogs() {
        File dir = getExternalFilesDir(null);
        StringBuilder sb = new StringBuilder();
        String run = BsfBridge.newestRun(this);
        // The files are checked in this order, and any file that is missing or only whitespace
        // adds no section.
        for (String f : new String[]{"falha_nativa.txt", "falha_java.txt", "exit_reasons.txt"}) {
            String t = tail(new File(dir, f), 3000);
            if (t.trim().isEmpty()) continue;
            sb.append("--- ").append(f).append(" ---\n").append(t).append("\n");
        }
        // `newestRun` returning null leaves out the session section. Its tail is larger, 7000
        // bytes against 3000 for each crash file.
        if (run != null) { // fim do log da sessao mais recente
            sb.append("--- ").append(run).append(" (final) ---\n")
                    .append(tail(new File(dir, run), 7000));
        }
        final String logs = sb.length() == 0
                ? BsfIdioma.t("Ainda não tem log: abra o jogo uma vez e volte aqui.") : sb.toString();
        String head = reportHeader();
        BsfUi.dialog(this, BsfIdioma.t("REGISTROS"),
                BsfIdioma.t("Últimas linhas do log do jogo e das falhas, se houver."),
                BsfUi.textBox(this, head + "\n\n" + logs, true), true,
                new String[]{BsfIdioma.t("COPIAR"), BsfIdioma.t("ENVIAR"), BsfIdioma.t("FECHAR")},
                new Runnable[]{() -> copy(head + "\n\n" + logs), () -> {
                    if (!BsfBridge.sendLogs(this,
                            BsfIdioma.t("Log - Dragon Ball Xenoverse (PC) ") + versionName() + " · " + AUTORES,
                            head)) {
                        BsfUi.message(this, BsfIdioma.t("REGISTROS"),
                                BsfIdioma.t("Ainda não tem log: abra o jogo uma vez e tente de novo."),
                                "OK", null, null);
                    }
                }, null}, 1);
    }

    /** Cabecalho anexado a cada log: versao, aparelho, GPU, RAM e configuracao. */
    private String reportHeader() {
        // A null ActivityManager leaves `mi` at its defaults, so the RAM figure reads 0 MB. A
        // failing renderer query leaves the GPU as "?".
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (am != null) am.getMemoryInfo(mi);
        String gpu = "?";
        try {
            gpu = GpuDrivers.renderer();
        } catch (Throwable t) {
        }
        return BsfIdioma.t("Dragon Ball Xenoverse (PC) ") + versionName() + " · " + AUTORES
                + BsfIdioma.t("\nAparelho: ") + Build.MANUFACTURER + " " + Build.MODEL
                + BsfIdioma.t(" (Android ") + Build.VERSION.RELEASE + BsfIdioma.t("), GPU ") + gpu
                + BsfIdioma.t(", RAM ") + (mi.totalMem / (1024 * 1024)) + BsfIdioma.t(" MB\n") + prefs.summary();
    }

    private void copy(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Labels the clip "log"; when the clipboard service is missing, nothing is copied.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("log", text));
        BsfUi.toast(this, "Copiado.");
    }

    /** Licencas dos componentes de codigo aberto. */
    void showLicenses() {
        // Reads the bundled licenses asset whole, in 16 KiB chunks, and shows it in a text box.
        String txt;
        try (InputStream in = getAssets().open("licenses.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            txt = out.toString("UTF-8");
        } catch (Exception e) {
            // A missing or unreadable asset shows an empty box instead of an error.
            txt = "";
        }
        BsfUi.dialog(this, BsfIdioma.t("LICENÇAS"),
                BsfIdioma.t("Componentes de código aberto usados."),
                BsfUi.textBox(this, txt, false), true,
                new String[]{BsfIdioma.t("FECHAR")}, new Runnable[]{null}, 0);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Routes each returning picker or screen by its request code.
        super.onActivityResult(req, res, data);
        // The download screen is handled before the RESULT_OK filter, because the status must
        // refresh however that screen ended. Its special result code opens the folder chooser.
        if (req == REQ_BAIXAR) { // volta da tela de baixar
            refresh();
            if (res == BsfBaixarActivity.RESULTADO_ESCOLHER_PASTA) chooseFolder();
            return;
        }
        // Cancelled pickers, or results without a URI, change nothing for the remaining codes.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        if (req == REQ_DRIVER) {
            importDriver(data.getData());
            return;
        }
        if (req == REQ_MOD) {
            importMod(data.getData());
            return;
        }
        if (req == REQ_SAVE) {
            importSave(data.getData());
            return;
        }
        if (req != REQ_FOLDER) return;
        // Converte a arvore escolhida em caminho e aceita se parece a pasta do jogo.
        String path = treeUriToPath(data.getData());
        if (path != null && BsfPrefs.isGameDir(path)) {
            // Saves the folder under the "gameDirectory" key only when it passes `isGameDir`;
            // otherwise a wrong-folder message is shown.
            prefs.p.edit().putString("gameDirectory", path).apply();
            BsfUi.toast(this, BsfIdioma.t("Jogo encontrado: ") + path);
        } else if (path != null) {
            BsfUi.message(this, BsfIdioma.t("PASTA ERRADA"),
                    BsfIdioma.t("Essa pasta não tem o Dragon Ball Xenoverse. Escolha a pasta do jogo de PC (a que tem DBXV.exe e os arquivos .cpk)."),
                    "OK", null, null);
        }
        refresh();
    }

    // ---- Mods: importa o .zip do mod e o deixa ligado ----

    /** Abre o seletor para escolher o .zip do mod. */
    void pickMod() {
        // Opens the document picker limited to archive MIME types; the result comes back as
        // `REQ_MOD`.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/zip", "application/x-zip-compressed", "application/octet-stream"});
        try {
            startActivityForResult(i, REQ_MOD);
        } catch (Exception e) {
            BsfUi.toast(this, BsfIdioma.t("Não deu para abrir o seletor de arquivos."));
        }
    }

    /**
     * Asks the content provider for the display name. On no row, an empty name or any error it
     * falls back to the URI's last path segment, and then to "mod".
     */
    private String displayName(Uri u) {
        try (Cursor c = getContentResolver().query(u,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String n = c.getString(0);
                if (n != null && !n.isEmpty()) return n;
            }
        } catch (Exception ignored) {
        }
        String s = u.getLastPathSegment();
        return s == null ? "mod" : s;
    }

    /** Copia em segundo plano: um mod grande nao pode trancar a tela. */
    private void importMod(Uri zip) {
        // The name is looked up on the UI thread before the copy starts, and it is reused in both
        // the success and the error text.
        String name = displayName(zip);
        BsfUi.toast(this, BsfIdioma.t("Copiando os arquivos do mod…"));
        new Thread(() -> {
            String folder = null;
            String msg;
            try {
                folder = BsfBridge.importMod(this, zip, name);
                msg = BsfIdioma.t("Mod importado e ligado: ") + name;
            } catch (Throwable t) {
                msg = BsfIdioma.t("Não deu para importar o mod: ")
                        + (t.getMessage() != null ? t.getMessage() : t.toString());
            }
            String f = folder;
            String text = msg;
            runOnUiThread(() -> {
                // The mod's key is set to true only when the import returned a folder, so a failed
                // import switches nothing on.
                if (f != null) prefs.put(BsfBridge.modKey(f), true);
                BsfUi.message(this, "MODS", text, "OK", null, null);
                refresh();
            });
        }, "importar-mod").start();
    }

    // ---- Save: troca o DBXV.sav pelo escolhido ----

    /** Abre o seletor para escolher o DBXV.sav de PC. */
    void pickSave() {
        // No MIME filter is set; `importSave` decides from the content whether the file is a save.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        try {
            startActivityForResult(i, REQ_SAVE);
        } catch (Exception e) {
            BsfUi.toast(this, BsfIdioma.t("Não deu para abrir o seletor de arquivos."));
        }
    }

    private void importSave(Uri u) {
        byte[] sav;
        // Reads the whole file into memory on the calling thread. A null stream is turned into an
        // IOException so it shares the same error message.
        try (InputStream in = getContentResolver().openInputStream(u)) {
            if (in == null) throw new IOException(BsfIdioma.t("arquivo vazio"));
            sav = BsfBridge.readFully(in);
        } catch (IOException e) {
            BsfUi.message(this, "SAVE", BsfIdioma.t("Não deu para ler o arquivo: ")
                    + e.getMessage(), "OK", null, null);
            return;
        }
        // `BsfBridge.looksLikeSave` decides whether the content is accepted; a rejected file never
        // reaches `applySave`.
        if (!BsfBridge.looksLikeSave(sav)) {
            BsfUi.message(this, "SAVE",
                    BsfIdioma.t("Esse arquivo não é um save do Xenoverse (o DBXV.sav começa com #SAV)."),
                    "OK", null, null);
            return;
        }
        // A file that passes the content check but has an unexpected size is only applied after
        // the user confirms. A file of the exact size is applied directly.
        if (sav.length != BsfBridge.saveSize()) {
            BsfUi.message(this, BsfIdioma.t("ESSE ARQUIVO É UM SAVE?"),
                    BsfIdioma.t("O save do Xenoverse de PC (DBXV.sav) tem ") + BsfBridge.saveSize()
                            + BsfIdioma.t(" bytes; esse tem ") + sav.length + BsfIdioma.t(". Usar mesmo assim? O seu save atual fica guardado."),
                    BsfIdioma.t("USAR"), () -> applySave(sav, BsfIdioma.t("Save importado.")),
                    BsfIdioma.t("CANCELAR"));
            return;
        }
        applySave(sav, BsfIdioma.t("Save importado."));
    }

    /** Troca o save atual pelo save 100% que vem no APK. */
    void useFullSave() {
        // Asks first; on confirmation it loads the bundled save asset into memory and swaps it in
        // through `applySave`.
        BsfUi.message(this, BsfIdioma.t("USAR O SAVE 100%?"),
                BsfIdioma.t("Entram dois personagens no nível 99 (Son Gohan e Nº 18) com o jogo liberado. O seu save atual fica guardado e volta pelo \"Save anterior\"."),
                BsfIdioma.t("USAR"), () -> {
                    try (InputStream in = getAssets().open("saves/dbxv_100.sav")) {
                        applySave(BsfBridge.readFully(in), BsfIdioma.t("Save 100% instalado."));
                    } catch (IOException e) {
                        BsfUi.message(this, "SAVE", BsfIdioma.t("Não deu para instalar o save: ")
                                + e.getMessage(), "OK", null, null);
                    }
                }, BsfIdioma.t("CANCELAR"));
    }

    /** Volta ao save guardado na troca anterior. */
    void restorePreviousSave() {
        // A null result means no earlier swap has kept a copy, so only an explanation is shown.
        File old = BsfBridge.previousSave(this);
        if (old == null) {
            BsfUi.message(this, "SAVE", BsfIdioma.t("Ainda não há um save anterior: ele é guardado quando você usa o save 100% ou importa um."),
                    "OK", null, null);
            return;
        }
        BsfUi.message(this, BsfIdioma.t("VOLTAR O SAVE ANTERIOR?"),
                BsfIdioma.t("Volta ") + old.getName() + BsfIdioma.t(". O save de agora também fica guardado."),
                BsfIdioma.t("VOLTAR"), () -> {
                    try (InputStream in = new FileInputStream(old)) {
                        byte[] sav = BsfBridge.readFully(in);
                        // Closes the stream right after reading, so the file is no longer open
                        // when it may be deleted below. The try-with-resources close that follows
                        // is then a second close.
                        in.close();
                        // The old file is deleted only once applySave has put its bytes in place,
                        // and not when that swap kept the current save under the same name.
                        if (applySave(sav, BsfIdioma.t("Save anterior de volta."))
                                && !old.equals(BsfBridge.previousSave(this))) old.delete();
                    } catch (IOException e) {
                        BsfUi.message(this, "SAVE", BsfIdioma.t("Não deu para voltar o save: ")
                                + e.getMessage(), "OK", null, null);
                    }
                }, BsfIdioma.t("CANCELAR"));
    }

    /** Troca o save e informa onde ficou o anterior. Devolve se trocou. */
    private boolean applySave(byte[] sav, String okMsg) {
        // Returns true only when `replaceSave` finished without an IOException. The status is
        // refreshed either way.
        boolean trocou = false;
        try {
            // Returns where the replaced save was kept, or null, and the success text mentions
            // that location only when there is one.
            String old = BsfBridge.replaceSave(this, sav);
            BsfUi.message(this, "SAVE", okMsg + (old == null ? "" : BsfIdioma.t("\n\nO anterior ficou em ") + old + "."),
                    "OK", null, null);
            trocou = true;
        } catch (IOException e) {
            BsfUi.message(this, "SAVE", BsfIdioma.t("Não deu para trocar o save: ")
                    + e.getMessage(), "OK", null, null);
        }
        refresh();
        return trocou;
    }

    /** Um canal do YouTube tocável: avatar + nome. */
    private void addChannel(LinearLayout into, String asset, String name, String url) {
        // Adds one clickable tile with an avatar and a caption. Nothing is added when the avatar
        // asset fails to load.
        final float d = getResources().getDisplayMetrics().density;
        Bitmap avatar = loadAssetBitmap(asset);
        if (avatar == null) return;
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding((int) (3 * d), 0, (int) (3 * d), 0);
        // The tile is a 38dp square; the caption under it is a single line.
        int s = (int) (38 * d);
        // quadrado arredondado com borda laranja fina
        FrameLayout box = new FrameLayout(this);
        GradientDrawable frame = new GradientDrawable();
        frame.setCornerRadius(8 * d);
        frame.setColor(0xFF0A1428);
        frame.setStroke((int) (2 * d), 0xFFFFB300);
        box.setBackground(frame);
        // The 2dp padding equals the stroke width, so the avatar sits just inside the orange
        // border instead of covering it.
        box.setPadding((int) (2 * d), (int) (2 * d), (int) (2 * d), (int) (2 * d));
        ImageView logo = new ImageView(this);
        logo.setImageBitmap(avatar);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The rounded background plus `setClipToOutline` clip the avatar's corners. The 6dp radius
        // is smaller than the frame's 8dp so it fits inside the border.
        GradientDrawable ov = new GradientDrawable();
        ov.setCornerRadius(6 * d);
        logo.setBackground(ov);
        logo.setClipToOutline(true);
        box.addView(logo, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        box.setElevation(6 * d);
        col.addView(box, new LinearLayout.LayoutParams(s, s));
        TextView label = XvStyle.body(this, name, 7.5f, 0xFFFFE9A0);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setPadding(0, (int) (2 * d), 0, 0);
        col.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        col.setClickable(true);
        // Opens the channel URL with ACTION_VIEW; when no app can handle it, the exception is
        // ignored and nothing happens.
        col.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
            }
        });
        into.addView(col);
    }

    /**
     * Checks that an asset exists by opening and closing it; any exception, such as a missing
     * asset, gives false.
     */
    private boolean assetExists(String name) {
        try {
            InputStream in = getAssets().open(name);
            if (in != null) in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null when the asset is missing or cannot be decoded, so every caller checks the
     * result before using it.
     */
    private Bitmap loadAssetBitmap(String name) {
        try (InputStream in = getAssets().open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Plays the trailer asset into the given texture, muted and looping, without blocking the UI
     * thread.
     */
    private void startTrailer(SurfaceTexture st) {
        try {
            stopTrailer();
            AssetFileDescriptor afd = getAssets().openFd("bsf/trailer.mp4");
            trailer = new MediaPlayer();
            trailer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is closed once `setDataSource` has taken the offset and length it
            // needs.
            afd.close();
            // The new Surface is stored in the field so `stopTrailer` can release it later.
            trailer.setSurface(trailerSurface = new Surface(st));
            trailer.setLooping(true);
            trailer.setVolume(0f, 0f); // sem som
            // The video size is unknown until the player reports it, so the crop is applied again
            // at that point.
            trailer.setOnVideoSizeChangedListener((mp, w, h) -> fitTrailer());
            // `prepareAsync` returns at once, and playback starts from the prepared callback.
            trailer.setOnPreparedListener(MediaPlayer::start);
            trailer.prepareAsync();
        } catch (Exception e) {
            // On failure the error is only logged, and the view stays black behind the gradients.
            Log.w("BsfHome", "trailer", e);
        }
    }

    /** Escala o video como centerCrop (preenche a tela sem distorcer, corta o excesso). */
    private void fitTrailer() {
        // Without a matrix, a TextureView stretches the video to its own size. This undoes the
        // stretch and applies a single cover scale instead.
        if (trailer == null || trailerView == null) return;
        int vw = trailer.getVideoWidth(), vh = trailer.getVideoHeight();
        int tw = trailerView.getWidth(), th = trailerView.getHeight();
        if (vw <= 0 || vh <= 0 || tw <= 0 || th <= 0) return;
        // For a 2400x1080 view and 1920x1080 video, scale is max(1.25, 1.0) = 1.25. The matrix
        // gets sx = 1920*1.25/2400 = 1.0 and sy = 1080*1.25/1080 = 1.25 around the center, so the
        // extra height is cropped evenly above and below.
        float scale = Math.max((float) tw / vw, (float) th / vh);
        Matrix m = new Matrix();
        m.setScale(vw * scale / tw, vh * scale / th, tw / 2f, th / 2f);
        trailerView.setTransform(m);
    }

    /**
     * Safe to call repeatedly: each resource is released only when present and then set to null.
     * Errors from releasing the player are ignored.
     */
    private void stopTrailer() {
        if (trailer != null) {
            try {
                trailer.release();
            } catch (Exception ignored) {
            }
            trailer = null;
        }
        if (trailerSurface != null) {
            trailerSurface.release();
            trailerSurface = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BsfPadrao.exporta(this);
        try {
            // Pauses only a player that is playing; any error from the player here is swallowed.
            if (trailer != null && trailer.isPlaying()) trailer.pause();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive mode is applied again on every resume, since the bars can come back while
        // another screen was in front.
        hideSystemBars();
        try {
            // Resumes the trailer; errors from the player, for example while it is still
            // preparing, are swallowed.
            if (trailer != null) trailer.start();
        } catch (Exception ignored) {
        }
        if (prefs != null) {
            refresh(); // pode ter baixado/importado no BaixarActivity
            // Looks for the driver-test marker on every resume, so coming back from the engine can
            // offer a return to the system driver.
            checkDriverTrial();
        }
        BsfAtualizacao.conferir(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the player and the surface before the activity is torn down.
        stopTrailer();
        super.onDestroy();
    }

    private void hideSystemBars() {
        // Immersive sticky: swiping from an edge shows the bars only for a moment, and the layout
        // stays fullscreen behind them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Balanço continuo das esferas, uma apos a outra. */
    private void animateBalls(LinearLayout balls) {
        // Gives each ball a 2.6 s loop that bobs 3dp up and 2dp down while tilting 8 degrees each
        // way. The linear interpolator spaces the keyframes evenly, so the loop has no pause at
        // its seam.
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < balls.getChildCount(); i++) {
            View ball = balls.getChildAt(i);
            ObjectAnimator motion =
                    ObjectAnimator.ofPropertyValuesHolder(ball,
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                                    0f, -3f * dp, 0f, 2f * dp, 0f),
                            PropertyValuesHolder.ofFloat(View.ROTATION,
                                    0f, 8f, 0f, -8f, 0f));
            motion.setDuration(2600L);
            // The staggered start turns the loop into a wave: ball 0 starts at 600 ms and ball 6
            // at 600+6*170 = 1620 ms.
            motion.setStartDelay(600L + (i * 170L));
            motion.setRepeatCount(ValueAnimator.INFINITE);
            motion.setInterpolator(new LinearInterpolator());
            motion.start();
        }
    }

    /**
     * The signature fades in from 24dp to the left, and the rule grows from its left edge because
     * its pivot is at x 0.
     */
    private void animateSignature(XvStyle.ShimmerText edition, View accent) {
        float dp = getResources().getDisplayMetrics().density;
        DecelerateInterpolator entry = new DecelerateInterpolator(2f);
        edition.setAlpha(0f);
        edition.setTranslationX(-24f * dp);
        edition.animate().alpha(1f).translationX(0f).setStartDelay(350L)
                .setDuration(520L).setInterpolator(entry).start();
        accent.setPivotX(0f);
        accent.setScaleX(0f);
        accent.animate().scaleX(1f).setStartDelay(500L).setDuration(900L)
                .setInterpolator(entry).start();
        // The shimmer starts at 1400 ms, the moment the later entrance ends: the text finishes at
        // 350+520 = 870 ms and the rule at 500+900 = 1400 ms.
        edition.postDelayed(() -> {
            if (!isFinishing()) edition.startShimmer(1100L, 2600L);
        }, 1400L);
    }

    private void animateHome(View title, LinearLayout buttons) {
        float dp = getResources().getDisplayMetrics().density;
        // The title fades in while dropping 14dp into place.
        title.setAlpha(0f);
        title.setTranslationY(-14f * dp);
        title.animate().alpha(1f).translationY(0f).setDuration(520L)
                .setInterpolator(new DecelerateInterpolator()).start();

        for (int i = 0; i < buttons.getChildCount(); i++) {
            final View item = buttons.getChildAt(i);
            // Cada botão entra girando a partir da borda esquerda.
            item.setCameraDistance(6000f * dp);
            item.setPivotX(0f);
            item.setAlpha(0f);
            item.setRotationY(-75f);
            item.setTranslationX(-30f * dp);
            // Entrances are staggered by 75 ms, so button 0 starts at 220 ms and button 5 at 595
            // ms, which ends by 1075 ms. A slight overshoot settles each button.
            item.animate().alpha(1f).rotationY(0f).translationX(0f)
                    .setStartDelay(220L + i * 75L).setDuration(480L)
                    .setInterpolator(new OvershootInterpolator(1.1f)).start();
            final int index = i;
            // The idle bob is posted at 1300 ms, after every entrance has ended. The extra
            // index*260 ms delay puts the buttons out of phase with each other.
            item.postDelayed(() -> {
                if (isFinishing()) return;
                ObjectAnimator idle =
                        ObjectAnimator.ofFloat(item, View.TRANSLATION_Y,
                                0f, -2.5f * dp, 0f, 2.5f * dp, 0f);
                idle.setDuration(4200L);
                idle.setStartDelay(index * 260L);
                idle.setRepeatCount(ValueAnimator.INFINITE);
                idle.setInterpolator(new LinearInterpolator());
                idle.start();
            }, 1300L);
        }

        // Pequeno respiro 3D no botão principal.
        playBtn.postDelayed(() -> {
            if (isFinishing()) return;
            // The pivot is set when the posted task runs rather than at creation, because the
            // button's width and height are only known after layout.
            playBtn.setPivotX(playBtn.getWidth() / 2f);
            playBtn.setPivotY(playBtn.getHeight() / 2f);
            ObjectAnimator breathe =
                    ObjectAnimator.ofFloat(playBtn, View.ROTATION_X,
                            0f, 9f, 0f, -9f, 0f);
            breathe.setDuration(3600L);
            breathe.setRepeatCount(ValueAnimator.INFINITE);
            breathe.setInterpolator(new LinearInterpolator());
            breathe.start();
        }, 1400L);
    }

    /**
     * Creates a slanted menu button. A primary button is wider, 238dp against 212dp, with 7dp
     * instead of 4dp vertical padding. The button is returned so the caller can keep a reference.
     */
    private TextView menuButton(LinearLayout column, String text, boolean primary, float size, View.OnClickListener action) {
        // Botão com cortes inclinados no estilo do HUD do jogo.
        XvStyle.SlantButton b = new XvStyle.SlantButton(this, text, primary);
        b.setTextSize(size);
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        float d = getResources().getDisplayMetrics().density;
        int pad = (int) (17 * d);
        b.setPadding(pad, (int) ((primary ? 7 : 4) * d), pad, (int) ((primary ? 7 : 4) * d));
        b.setOnClickListener(action);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int) ((primary ? 238 : 212) * d), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (4 * d);
        lp.leftMargin = (int) (8 * d);
        column.addView(b, lp);
        return b;
    }

}
