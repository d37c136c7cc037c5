/*
 * Runs the game inside an SDLActivity and adds the Android side around it. It picks which native
 * library to load from the CPU's features and an optional marker file, and passes the game folder
 * as the only argument. It also sizes the SDL surface from the stretch and aspect preferences and
 * asks the display for a refresh rate. Over the picture it layers touch controls, a draggable
 * editor panel, a performance overlay, a shadow panel and a shader-preparation screen. A single
 * main-looper Handler runs the one-second stats poll, the 250 ms shader poll and the delayed
 * stretch call, and onDestroy clears all of them. Each native call catches UnsatisfiedLinkError,
 * so a module that lacks a function only loses that feature.
 */
package com.solsarex.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.libsdl.app.SDLActivity;

/**
 * Atividade do jogo, sobre o SDL. Aqui fica o que é específico do Android:
 * qual biblioteca nativa carregar, quais argumentos passar ao jogo (a pasta),
 * o tamanho da imagem e a taxa da tela, a tela de "PREPARANDO SHADERS", o
 * overlay de desempenho e os controles de toque.
 */
public class NarutoActivity extends SDLActivity {

    /**
     * SDL loads the names returned here. Returning the same nativeModule choice keeps SDL on the
     * library that onCreate already tried to load.
     */
    @Override
    protected String[] getLibraries() {
        return new String[] { nativeModule(this) };
    }

    /**
     * Qual biblioteca nativa o jogo carrega: dbxv (ARMv8.2) ou dbxv_v80
     * (ARMv8.0), esta só se vier no APK.
     *
     * Com o arquivo forcar_v80.txt na pasta externa do app, usa a ARMv8.0.
     * Sem ele, a dbxv só se a CPU declarar atomics + lrcpc; senão a ARMv8.0.
     */
    static String nativeModule(Context c) {
        // nativeLibraryDir holds the APK's extracted .so files, so the presence of libdbxv_v80.so
        // there tells whether an ARMv8.0 fallback exists at all.
        java.io.File lib = new java.io.File(c.getApplicationInfo().nativeLibraryDir);
        boolean hasV80 = new java.io.File(lib, "libdbxv_v80.so").exists();
        java.io.File ctl = new java.io.File(c.getExternalFilesDir(null), "forcar_v80.txt");
        // The marker file only has an effect when the fallback library is present; without it the
        // check falls through to the CPU test.
        if (hasV80 && ctl.exists()) {
            Log.i("naruto", "CPU: forcar_v80.txt, biblioteca ARMv8.0");
            return "dbxv_v80";
        }
        boolean v82 = cpuHasV82();
        Log.i("naruto", "CPU: " + (v82
                ? "ARMv8.2 (atomics + lrcpc)"
                : "sem atomics/lrcpc, biblioteca ARMv8.0"));
        // Traced: v82 true gives dbxv; v82 false with no v80 file still gives dbxv, because there
        // is nothing to fall back to; v82 false with the v80 file gives dbxv_v80.
        return v82 || !hasV80 ? "dbxv" : "dbxv_v80";
    }

    // Lê as linhas Features do /proc/cpuinfo: todas precisam declarar
    // "atomics" e "lrcpc", e ao menos uma precisa existir.
    static boolean cpuHasV82() {
        // Every core's Features line must pass. A single core without the flags makes the whole
        // check false.
        try (java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.FileReader("/proc/cpuinfo"))) {
            boolean any = false;
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.startsWith("Features")) continue;
                any = true;
                // The text after the colon is padded with spaces so contains() matches whole
                // tokens. For example, "fp asimd atomics ilrcpc" becomes " fp asimd atomics ilrcpc
                // ", which has no " lrcpc " and so fails. A line without a colon keeps its whole
                // text, because indexOf returns -1 and substring(0) follows.
                String f = " " + line.substring(line.indexOf(':') + 1).trim() + " ";
                if (!f.contains(" atomics ") || !f.contains(" lrcpc ")) return false;
            }
            // When no Features line was found, any stays false and the ARMv8.0 path is preferred.
            return any;
        } catch (java.io.IOException e) {
            // When cpuinfo can't be read, the result is treated like a CPU without the features.
            return false;
        }
    }

    @Override
    protected String[] getArguments() {
        // Vai a pasta escolhida no Intent; se faltar, usa a última lembrada.
        String dir = getIntent().getStringExtra("gameDirectory");
        if (dir == null) {
            android.content.SharedPreferences prefs =
                    getSharedPreferences("naruto", MODE_PRIVATE);
            dir = prefs.getString("gameDirectory", null);
        }
        // With neither an Intent extra nor a saved folder, the game starts with an empty argument
        // list.
        return dir != null ? new String[] { dir } : new String[0];
    }

    private static final String KEY_SCREEN = "menu_screen_v3"; // 1 = esticar; com 2 o esticar não muda
    /**
     * Written as a boolean next to KEY_SCREEN each time applyStretch changes the stretch.
     */
    private static final String KEY_STRETCH = "stretch";
    private SharedPreferences preferences;
    private TouchControlsView controls;
    private ShadowPanel shadowPanel;
    private StatsOverlayView statsView;
    /**
     * Set by requestRefreshRate and read by the surface callback. A value of zero or less means no
     * rate was chosen, and then the surface is never asked for one.
     */
    private int surfaceFrameRate;

    // Com um controle físico conectado, os controles de toque somem
    // (a não ser que "touch_with_controller" esteja ligado).
    private InputManager inputManager;
    /**
     * Changes only through setControllerMode, which returns early when the value is unchanged.
     */
    private boolean controllerMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Diag.install(this);
        Diag.mark(this, "jogo: onCreate, pasta " + getIntent().getStringExtra("gameDirectory"));
        String module = nativeModule(this);
        Diag.mark(this, "jogo: carregando lib" + module + ".so");
        // The chosen module is loaded before super.onCreate so that success or failure is recorded
        // through Diag.mark. A failure is only logged here; SDL's own loading during
        // super.onCreate then sets mBrokenLibraries.
        try {
            System.loadLibrary(module);
            Diag.mark(this, "jogo: lib" + module + ".so carregada");
        } catch (Throwable e) {
            Diag.mark(this, "jogo: FALHA ao carregar lib" + module + ".so: " + e);
        }
        super.onCreate(savedInstanceState);
        Diag.mark(this, mBrokenLibraries
                ? "jogo: o SDL nao carregou as bibliotecas"
                : "jogo: SDL iniciado");
        // On broken libraries none of the views, handlers or listeners are set up. onDestroy and
        // onBackPressed stay safe because they check inputManager and controls for null.
        if (mBrokenLibraries)
            return;

        preferences = this.getSharedPreferences("naruto", MODE_PRIVATE);
        // Only the value 1 counts as stretched here, so the locked value 2 starts unstretched.
        boolean stretch = preferences.getInt(KEY_SCREEN, 0) == 1;
        fitPicture(stretch);
        // Taxa da tela: a escolhida no menu ou, sem escolha, conforme o
        // frame generation.
        int hzIndex = preferences.getInt("menu_screen_hz", 0);
        // The saved index is clamped into the table. A negative index picks the first entry, and
        // any index past the end picks the last.
        int hzValue = LauncherActivity.SCREEN_HZ_VALUES[
                Math.max(0, Math.min(LauncherActivity.SCREEN_HZ_VALUES.length - 1, hzIndex))];
        requestRefreshRate(preferences.getInt("framegen_playing", 1), hzValue);
        // This must follow requestRefreshRate, which sets surfaceFrameRate.
        requestSurfaceFrameRate();
        try {
            nativeSetStretch(stretch); // começa pela preferência
        } catch (UnsatisfiedLinkError e) {
            // módulo nativo sem o stretch; a imagem fica como veio
        }

        // Controles na tela.
        controls = new TouchControlsView(this, new TouchControlsView.Listener() {
            @Override
            public void onState(int buttons, int lx, int ly, int rx, int ry,
                                int l2, int r2) {
                try {
                    // Every state change reported by the controls is sent to the native side as a
                    // whole.
                    nativeSetTouch(buttons, lx, ly, rx, ry, l2, r2);
                } catch (UnsatisfiedLinkError e) {}
            }

            @Override
            public void onStretch(boolean on) {
                applyStretch(on);
            }

            // O painel do editor só aparece durante a edição.
            @Override
            public void onEditing(boolean editing) {
                // editorPanel is built after this listener exists, by buildEditorPanel below.
                // shadowPanel can still be null at this point, which is why it is checked.
                editorPanel.setVisibility(editing ? View.VISIBLE : View.GONE);
                if (shadowPanel != null) shadowPanel.wake();
            }

            @Override
            public void onSelection(
                    String name, float scale, boolean off, boolean canToggle) {
                updateEditorPanel(name, scale, off, canToggle);
            }
        }, stretch);
        // Views added through addContentView stack in call order, each one drawn above the
        // previous. Touch controls sit just over the game surface.
        addContentView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // This must run after controls is assigned, because the panel reads controls.getOpacity
        // while it is built.
        buildEditorPanel();
        // Overlay de desempenho; os números vêm do módulo nativo a cada segundo.
        statsView = new StatsOverlayView(this, preferences);
        statsView.setVisibility(View.GONE);
        FrameLayout.LayoutParams statsLp = new FrameLayout.LayoutParams(
                statsView.preferredWidth(), statsView.preferredHeight(),
                Gravity.TOP | Gravity.START);
        addContentView(statsView, statsLp);
        // A posição padrão fica para depois do layout, quando o tamanho real
        // já é conhecido; depois vale a posição salva, se houver.
        statsView.post(() -> {
            ViewGroup shadow = (ViewGroup) statsView.getParent();
            // The view is centred horizontally, with its top a sixth of the way down. Example: a
            // parent 2400 px wide and a view 600 px wide give x = 900.
            statsView.setX((shadow.getWidth() - statsView.getWidth()) / 2f);
            statsView.setY(shadow.getHeight() / 6f);
            // After the view moves, the parent is asked to recompute its transparent region.
            shadow.requestTransparentRegion(statsView);
            statsView.restorePosition();
        });
        // The first poll runs after one second; statsUpdater then schedules each next poll itself.
        statsHandler.postDelayed(statsUpdater, 1000L);

        // Tela "PREPARANDO SHADERS": só aparece enquanto há compilações
        // pendentes.
        statsHandler.post(() -> {
            buildPreparePanel();
            prepareStarted = android.os.SystemClock.uptimeMillis();
            statsHandler.post(prepareUpdater);
        });

        // Painel por cima de tudo: editar controles, modo controle, esticar e
        // overlay de desempenho.
        shadowPanel = new ShadowPanel(this,
                () -> controls.setEditing(!controls.isEditing()),
                this::applyControllerMode,
                new ShadowPanel.Screen() {
                    @Override
                    public boolean isStretched() {
                        // KEY_SCREEN is read on every call, so the panel sees whatever
                        // applyStretch saved last, including the locked value 2 as not stretched.
                        return preferences.getInt(KEY_SCREEN, 0) == 1;
                    }

                    @Override
                    public void setStretched(boolean on) {
                        // Going through applyStretch keeps the lock on value 2 in force for the
                        // panel too.
                        applyStretch(on);
                    }

                    @Override
                    public boolean isStatsShown() {
                        return preferences.getBoolean("menu_stats", false);
                    }

                    @Override
                    public void setStatsShown(boolean on) {
                        // The choice is saved before the native call, so it persists even when the
                        // module lacks the overlay.
                        preferences.edit().putBoolean("menu_stats", on).apply();
                        try {
                            nativeSetShowStats(on);
                        } catch (UnsatisfiedLinkError e) {
                            // módulo nativo sem o overlay
                        }
                        // When the overlay is turned off, setValues(null) is passed to the
                        // overlay.
                        if (!on) statsView.setValues(null);
                    }
                }, preferences);
        addContentView(shadowPanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Com a imagem esticada, avisa o módulo nativo de novo alguns
        // segundos depois de abrir.
        if (stretch) {
            // Runs only when the game starts stretched; later toggles send the same value right
            // away through applyStretch.
            statsHandler.postDelayed(() -> {
                try {
                    nativeShadowSet("renut_present_stretch", "true");
                } catch (UnsatisfiedLinkError e) {
                    // módulo nativo desta build sem o ajuste, nada a fazer
                }
            }, 3000L);
        }

        // Acompanha controles conectados e desconectados.
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        // Device callbacks arrive on statsHandler, which means on the main thread, like the rest
        // of this class.
        inputManager.registerInputDeviceListener(controllerListener, statsHandler);
        // The first scan must follow the creation of controls, since setControllerMode does
        // nothing while controls is null.
        updateControllerMode();
    }

    // Controle físico externo: gamepad ou joystick.
    private static boolean isController(InputDevice d) {
        // Virtual and built-in devices never count, so only an externally attached gamepad or
        // joystick switches modes.
        if (d == null || d.isVirtual() || !d.isExternal())
            return false;
        int s = d.getSources();
        // Each test requires all bits of the source constant to be set, not just any overlap with
        // it.
        return (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    private void updateControllerMode() {
        boolean connected = false;
        // One matching device is enough. After the last one is removed the scan yields false, and
        // the touch controls come back.
        for (int id : InputDevice.getDeviceIds())
            if (isController(InputDevice.getDevice(id))) {
                connected = true;
                break;
            }
        setControllerMode(connected);
    }

    private void setControllerMode(boolean connected) {
        // Nothing happens when the mode is unchanged, so repeated device events don't re-hide the
        // controls or wake the panel again.
        if (controls == null || connected == controllerMode) return;
        controllerMode = connected;
        applyControllerMode();
    }

    /**
     * Also passed to the shadow panel as a callback, which lets it reapply the current mode
     * without a device change.
     */
    private void applyControllerMode() {
        if (controls == null) return;
        // The touch_with_controller preference keeps the touch controls visible even while a
        // controller is connected.
        boolean hide = controllerMode
                && !preferences.getBoolean("touch_with_controller", false);
        if (hide) {
            // Editing ends and releaseAll is called before the controls disappear.
            controls.setEditing(false);
            controls.releaseAll();
        }
        controls.setVisibility(hide ? View.GONE : View.VISIBLE);
        shadowPanel.wake();
    }

    // Tamanho da imagem: centralizada na proporção de "render_aspect", com
    // bordas pretas, ou a tela toda quando esticada.
    private void fitPicture(boolean stretch) {
        // Without an SDL surface there is nothing to size.
        if (mSurface == null) return;
        Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
        // Working with the long and short sides makes the result the same in either orientation.
        int longSide = Math.max(bounds.width(), bounds.height());
        int shortSide = Math.min(bounds.width(), bounds.height());
        float aspect = preferences.getFloat("render_aspect", 1.7777778f);
        int width = longSide;
        int height = shortSide;
        // Example with the default 16:9 aspect: a 2400×1080 window has ratio 2.22, which is wider,
        // so width = round(1080 × 1.7778) = 1920, with bars left and right. A 1280×1024 window has
        // ratio 1.25, so height = round(1280 / 1.7778) = 720, with bars top and bottom.
        if (!stretch && shortSide > 0 && aspect > 0f) {
            if ((float) longSide / shortSide > aspect) {
                width = Math.round(shortSide * aspect);
            } else {
                height = Math.round(longSide / aspect);
            }
        }
        // Até 2 px a menos que a tela ainda conta como a tela toda.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                width >= longSide - 2 ? RelativeLayout.LayoutParams.MATCH_PARENT : width,
                height >= shortSide - 2 ? RelativeLayout.LayoutParams.MATCH_PARENT : height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mSurface.setLayoutParams(lp);
        int renderWidth = preferences.getInt("render_width", 0);
        int renderHeight = preferences.getInt("render_height", 0);
        // A fixed buffer size is set only when both saved values reach at least 320×240. Otherwise
        // the buffer follows the view size.
        if (renderWidth >= 320 && renderHeight >= 240)
            mSurface.getHolder().setFixedSize(renderWidth, renderHeight);
        // The black layout background shows through as the bars around a centred picture.
        if (mLayout != null) mLayout.setBackgroundColor(0xFF000000);
    }

    private void applyStretch(boolean on) {
        // While KEY_SCREEN is 2, requests to stretch are ignored: nothing is saved, resized or
        // sent to the native side.
        if (preferences.getInt(KEY_SCREEN, 0) == 2) return;
        preferences.edit()
                .putBoolean(KEY_STRETCH, on)
                .putInt(KEY_SCREEN, on ? 1 : 0)
                .apply();
        fitPicture(on);
        try {
            nativeSetStretch(on);
        } catch (UnsatisfiedLinkError e) {}
        try {
            nativeShadowSet("renut_present_stretch", on ? "true" : "false");
        } catch (UnsatisfiedLinkError e) {}
    }

    // Um evento vindo de controle físico liga o modo controle na hora.
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // The first key event from a controller turns controller mode on at once. Turning it off
        // happens only through the device-listener rescan.
        if (!controllerMode && isController(e.getDevice())) setControllerMode(true);
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean dispatchGenericMotionEvent(android.view.MotionEvent e) {
        if (!controllerMode && isController(e.getDevice())) setControllerMode(true);
        return super.dispatchGenericMotionEvent(e);
    }

    /**
     * Receives the whole touch state at once: a buttons value plus two stick positions and two
     * trigger values.
     */
    private static native void nativeSetTouch(
            int buttons, int lx, int ly, int rx, int ry, int l2, int r2);

    private static native void nativeSetShowStats(boolean show);
    private static native boolean nativeShadowSet(String name, String json);

    /**
     * The array is passed unchanged to statsView.setValues.
     */
    private static native float[] nativeStatsValues();
    private static native void nativeSetStretch(boolean enabled);

    private TextView sizeLabel;
    private TextView hideButton;

    private LinearLayout editorPanel;
    private TextView editorTitle;

    /**
     * Range 0–150, which maps to a button scale of 0.5–2.0 in steps of 0.01.
     */
    private SeekBar sizeBar;

    /**
     * The result is read as index 0 for compiled work and index 1 for total work; a null array or
     * a total of zero means nothing is pending.
     */
    private static native int[] nativeShaderPrepare();

    @Override
    public void onBackPressed() {
        // Voltar fecha a edição em vez de sair do jogo por acidente.
        if (controls != null && controls.isEditing()) {
            // Back first closes the editor; only a press outside editing reaches SDL's handling.
            controls.setEditing(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Drops every callback posted here: the stats and shader updaters and the delayed stretch.
        statsHandler.removeCallbacksAndMessages(null);
        // inputManager is null when onCreate returned early, and then no listener was registered.
        if (inputManager != null)
            inputManager.unregisterInputDeviceListener(controllerListener);
        super.onDestroy();
    }

    // ----- taxa de atualização da tela -----

    // Sem taxa pedida (hz <= 0): 60 Hz sem frame generation, senão
    // framegen × 30 Hz, se a tela tiver esse modo. Com framegen 3 ou mais e
    // sem esse modo, fica com a maior taxa disponível.
    private void requestRefreshRate(int framegen, int hz) {
        // With no rate chosen and framegen 0 or 1, the target is 60 Hz, but only when the display
        // has a 60 Hz mode.
        if (hz <= 0 && framegen < 2) {
            hz = 60;
            if (!hasRefreshRate(60)) return;
        }
        // With framegen 2 or more, the target is framegen × 30: 2 gives 60, 3 gives 90, 4 gives
        // 120. A missing mode aborts at framegen 2, while from 3 up hz stays at zero or below and
        // the highest rate is picked. Example: framegen 3 on a 60/120 Hz panel has no 90 Hz mode,
        // so 120 is chosen and surfaceFrameRate stays at zero or below.
        if (hz <= 0 && hasRefreshRate(framegen * 30)) {
            hz = framegen * 30;
        } else if (hz <= 0 && framegen < 3) {
            return;
        }
        surfaceFrameRate = hz;
        try {
            Display display = getDisplay();
            Display.Mode current = display.getMode();
            Display.Mode best = current;
            for (Display.Mode mode : display.getSupportedModes()) {
                // Only modes with the current physical resolution compete, so changing the rate
                // never changes the resolution.
                if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                        || mode.getPhysicalHeight() != current.getPhysicalHeight())
                    continue;
                // The comparison is strict, so ties keep the earlier candidate. Example: aiming at
                // 90 from a current 60 Hz mode, a 120 Hz mode is just as far away and does not
                // replace it.
                boolean better = hz <= 0
                        ? mode.getRefreshRate() > best.getRefreshRate()
                        : Math.abs(mode.getRefreshRate() - hz)
                                < Math.abs(best.getRefreshRate() - hz);
                if (better) best = mode;
            }
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // This is a preference passed to the window; the system decides whether to switch.
            attrs.preferredDisplayModeId = best.getModeId();
            getWindow().setAttributes(attrs);
        } catch (RuntimeException e) {
            // sem acesso aos modos da tela: fica no atual
        }
    }

    // Pede à surface a mesma taxa escolhida para a tela.
    private void requestSurfaceFrameRate() {
        if (surfaceFrameRate <= 0 || mSurface == null) return;
        mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                try {
                    // From Android 12 the three-argument call with CHANGE_FRAME_RATE_ALWAYS allows
                    // non-seamless switches. The two-argument form falls back to seamless-only
                    // changes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        holder.getSurface().setFrameRate(surfaceFrameRate,
                                Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                                Surface.CHANGE_FRAME_RATE_ALWAYS);
                    } else {
                        holder.getSurface().setFrameRate(surfaceFrameRate,
                                Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
                    }
                } catch (RuntimeException e) {}
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {}
        });
    }

    private boolean hasRefreshRate(int hz) {
        try {
            Display display = getDisplay();
            Display.Mode current = display.getMode();
            for (Display.Mode mode : display.getSupportedModes()) {
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                        && mode.getPhysicalHeight() == current.getPhysicalHeight()
                        && Math.abs(mode.getRefreshRate() - hz) < 1f)
                    return true;
            }
        } catch (RuntimeException e) {}
        return false;
    }

    // ----- tela "PREPARANDO SHADERS" -----

    private final android.os.Handler statsHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    private final Runnable prepareUpdater = new Runnable() {
        @Override
        public void run() {
            int[] p;
            try {
                p = nativeShaderPrepare();
            } catch (UnsatisfiedLinkError e) {
                // Returning without a new post stops polling for good, and the panel is never
                // shown.
                return; // módulo sem o medidor, nada a mostrar
            }
            if (p != null && p[1] > 0) {
                prepareSeen = true;
                preparePanel.setVisibility(View.VISIBLE);
                prepareBar.setMax(p[1]);
                prepareBar.setProgress(p[0]);
                // The percentage is computed in long arithmetic so that large counts can't
                // overflow. Example: 37 of 150 gives 3700 / 150 = 24%.
                prepareCount.setText(p[0] + " de " + p[1]
                        + "  (" + (100L * p[0] / p[1]) + "%)");
            } else if (prepareSeen
                    || android.os.SystemClock.uptimeMillis() - prepareStarted > 20000L) {
                // Terminou (ou não houve trabalho em 20 s): esconde e para de olhar.
                preparePanel.setVisibility(View.GONE);
                return;
            }
            statsHandler.postDelayed(this, 250L);
        }
    };
    private LinearLayout preparePanel;
    private ProgressBar prepareBar;
    private TextView prepareCount;
    private long prepareStarted;
    private boolean prepareSeen;

    /**
     * Polls once a second, whether or not the overlay is visible. A missing native function stops
     * it for good.
     */
    private final Runnable statsUpdater = new Runnable() {
        @Override
        public void run() {
            float[] v;
            try {
                v = nativeStatsValues();
            } catch (UnsatisfiedLinkError e) {
                // módulo nativo sem o overlay: fica quieto
                return;
            }
            statsView.setValues(v);
            statsHandler.postDelayed(this, 1000L);
        }
    };

    private final InputManager.InputDeviceListener controllerListener =
            new InputManager.InputDeviceListener() {
                // Any add, remove or change triggers a full rescan rather than a check of the one
                // device.
                @Override public void onInputDeviceAdded(int id) { updateControllerMode(); }
                @Override public void onInputDeviceRemoved(int id) { updateControllerMode(); }
                @Override public void onInputDeviceChanged(int id) { updateControllerMode(); }
            };

    private void buildPreparePanel() {
        preparePanel = new LinearLayout(this);
        preparePanel.setOrientation(LinearLayout.VERTICAL);
        preparePanel.setGravity(Gravity.CENTER);
        preparePanel.setBackgroundColor(0xF20B0812); // quase opaco, esconde o jogo
        preparePanel.setClickable(true); // toque não atravessa a tela
        int pad = dp(32);
        preparePanel.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("PREPARANDO SHADERS");
        title.setTextColor(0xFFFF9A2E);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        title.setLetterSpacing(0.12f);
        title.setGravity(Gravity.CENTER);
        preparePanel.addView(title);

        TextView sub = new TextView(this);
        sub.setText("S\u00f3 na primeira vez (e depois de atualizar o jogo ou trocar o driver)."
                + "\nAssim o jogo roda sem engasgos desde o come\u00e7o.");
        sub.setTextColor(0xCCF5E6C4);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(10);
        preparePanel.addView(sub, subLp);

        // The horizontal style gives a determinate bar whose maximum is set on each poll from the
        // native total.
        prepareBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        prepareBar.setIndeterminate(false);
        prepareBar.setProgressTintList(
                android.content.res.ColorStateList.valueOf(0xFFFF7A1A));
        prepareBar.setProgressBackgroundTintList(
                android.content.res.ColorStateList.valueOf(0xFF2A2236));
        // The bar has a fixed width of 420 dp, while the texts wrap to their content.
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(dp(420), dp(14));
        barLp.topMargin = dp(24);
        preparePanel.addView(prepareBar, barLp);

        prepareCount = new TextView(this);
        prepareCount.setTextColor(0xFFF5E6C4);
        prepareCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        prepareCount.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cntLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cntLp.topMargin = dp(10);
        preparePanel.addView(prepareCount, cntLp);

        preparePanel.setVisibility(View.GONE);
        addContentView(preparePanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Density-independent pixels are converted and then rounded. Example: at density 2.75, dp(14)
     * = 38.5, which rounds to 39 px.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    // ----- painel do editor: arrastável, sempre à mão -----

    private void buildEditorPanel() {
        editorPanel = new LinearLayout(this);
        editorPanel.setOrientation(LinearLayout.VERTICAL);
        editorPanel.setPadding(dp(14), dp(10), dp(14), dp(10));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xEE1E120C);
        bg.setCornerRadius(dp(16));
        bg.setStroke(dp(1), 0x88E8C07A);
        editorPanel.setBackground(bg);
        editorPanel.setVisibility(View.GONE);

        editorTitle = editorText("", 13, 0xFFF3D9A2);
        editorTitle.setTypeface(Typeface.DEFAULT_BOLD);
        editorPanel.addView(editorTitle);
        editorPanel.addView(editorText(
                "Arraste os bot\u00f5es. Os cantos do ret\u00e2ngulo mudam a \u00e1rea do anal\u00f3gico.",
                10, 0xAAFFFFFF));

        sizeLabel = editorText(
                "Tamanho de todos os bot\u00f5es (toque num bot\u00e3o para mudar s\u00f3 ele)", 11,
                0xDDF3D9A2);
        editorPanel.addView(sizeLabel);
        sizeBar = new SeekBar(this);
        sizeBar.setMax(150);
        sizeBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar b, int p, boolean user) {
                        // Only drags by the user change the scale, so setProgress calls from
                        // updateEditorPanel don't feed back into the controls.
                        if (user) controls.setSelectedScale(0.5f + p / 100f);
                    }
                    @Override public void onStartTrackingTouch(SeekBar b) {}
                    @Override public void onStopTrackingTouch(SeekBar b) {}
                });
        editorPanel.addView(sizeBar);

        editorPanel.addView(editorText("Transparência dos controles", 11, 0xDDF3D9A2));
        SeekBar opacity = new SeekBar(this);
        opacity.setMax(85); // 15% a 100%
        // This is the inverse of the mapping below. Example: an opacity of 0.6 gives a position of
        // 45.
        opacity.setProgress(Math.round((controls.getOpacity() - 0.15f) * 100));
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int p, boolean user) {
                if (user) controls.setOpacity(0.15f + p / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b) {}
        });
        editorPanel.addView(opacity);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        // Ocultar alterna o botão selecionado; Restaurar volta o layout
        // padrão e acerta a barra de transparência.
        hideButton = editorButton("Ocultar",
                v -> controls.setSelectedOff(!selectionOff));
        TextView reset = editorButton("Restaurar padr\u00e3o", v -> {
            controls.resetLayout();
            // After a reset, the bar is set again from the controls' new opacity so that it
            // matches.
            opacity.setProgress(Math.round((controls.getOpacity() - 0.15f) * 100));
        });
        TextView done = editorButton("Concluir", v -> controls.setEditing(false));
        // Mesmas margens em volta de cada botão.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.setMargins(dp(4), dp(6), dp(4), 0);
        buttons.addView(hideButton, blp);
        // Each button gets its own copy of the shared margins, so no single params object is
        // attached to more than one view.
        buttons.addView(reset, new LinearLayout.LayoutParams(blp));
        buttons.addView(done, new LinearLayout.LayoutParams(blp));
        editorPanel.addView(buttons);

        // Arrastar segurando o título; depois de mover, o pai recalcula a
        // região transparente sobre a imagem.
        final float[] grab = new float[2];
        editorTitle.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                grab[0] = event.getRawX() - editorPanel.getX();
                grab[1] = event.getRawY() - editorPanel.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                editorPanel.setX(event.getRawX() - grab[0]);
                editorPanel.setY(event.getRawY() - grab[1]);
                if (editorPanel.getParent() != null)
                    editorPanel.getParent().requestTransparentRegion(editorPanel);
            }
            // Returning true for every event keeps the move events coming to this listener.
            return true;
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                dp(330),
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = dp(64);
        addContentView(editorPanel, lp);
        // Starts in the no-selection state: a general title, the size bar on 1.0 (position 50) and
        // the hide button disabled.
        updateEditorPanel(null, 1f, false, false);
    }

    private TextView editorText(String text, float sp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    private TextView editorButton(String text, View.OnClickListener click) {
        TextView view = editorText(text, 12, 0xFF3A1A10);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(10), dp(6), dp(10), dp(6));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xFFE8C07A);
        pill.setCornerRadius(dp(14));
        view.setBackground(pill);
        view.setOnClickListener(click);
        return view;
    }

    private boolean selectionOff;

    private void updateEditorPanel(String selected, float scale, boolean off,
            boolean canToggle) {
        selectionOff = off;
        editorTitle.setText(selected == null
                ? "Editar controles  \u2725"
                : "Selecionado: " + selected + "  \u2725");
        sizeLabel.setText(selected == null
                ? "Tamanho de todos os bot\u00f5es (toque num bot\u00e3o para mudar s\u00f3 ele)"
                : "Tamanho: " + selected);
        // O tamanho sempre mexe: sem seleção muda o de todos os botões.
        sizeBar.setEnabled(true);
        // Uses the same mapping as the size bar. Example: a scale of 1.25 puts the bar at position
        // 75.
        sizeBar.setProgress(Math.round((scale - 0.5f) * 100));
        hideButton.setText(off ? "Mostrar" : "Ocultar");
        // When the selection can't be toggled, the hide button is disabled and dimmed to 40 %
        // opacity.
        hideButton.setEnabled(canToggle);
        hideButton.setAlpha(canToggle ? 1f : 0.4f);
    }
}
