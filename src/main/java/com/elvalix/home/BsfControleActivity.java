/*
 * Lets the user choose which physical gamepad button triggers each of sixteen game actions,
 * separately for controller 1 and controller 2. Choices are kept in SharedPreferences under "pad_"
 * or "pad2_" plus the action key, loaded into the mapping field, and shown on the tiles by
 * refreshAll. Tapping a tile enters listening mode. The next physical press, read by
 * dispatchKeyEvent or, for analog triggers and hat d-pads, by dispatchGenericMotionEvent, becomes
 * a source id and goes to pressed, which assigns it, swaps it out of any action that held it,
 * saves, and leaves listening mode. Listening also ends after nine seconds, on a second tap of the
 * same tile, or when the controller chip changes.
 */
package com.elvalix.home;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartetra.port.ui.XvStyle;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class BsfControleActivity extends Activity {

    /**
     * Each row is {action key, first label, second label, default source id}. Tiles are laid out
     * four per row, so the length must stay a multiple of four. refreshAll and setListening look
     * up a tile for every action without a null check.
     */
    private static final String[][] ACTIONS = {
            {"a", "A", "✕", "south"},
            {"b", "B", "○", "east"},
            {"x", "X", "□", "west"},
            {"y", "Y", "△", "north"},
            {"lb", "LB", "L1", "leftshoulder"},
            {"rb", "RB", "R1", "rightshoulder"},
            {"lt", "LT", "L2", "lefttrigger"},
            {"rt", "RT", "R2", "righttrigger"},
            {"up", "↑", "↑", "dpup"},
            {"down", "↓", "↓", "dpdown"},
            {"left", "←", "←", "dpleft"},
            {"right", "→", "→", "dpright"},
            {"start", "START", "START", "start"},
            {"back", "BACK", "SELECT", "back"},
            {"l3", "L3", "L3", "leftstick"},
            {"r3", "R3", "R3", "rightstick"},
    };
    /**
     * Maps a source id to the text shown on a tile; refreshAll shows the raw id when a source has
     * no entry here.
     */
    private static final Map<String, String> SOURCE_NAMES = new HashMap<>();

    static {
        String[][] names = {
                {"south", "A / ✕"}, {"east", "B / ○"}, {"west", "X / □"}, {"north", "Y / △"},
                {"leftshoulder", "LB / L1"}, {"rightshoulder", "RB / R1"},
                {"lefttrigger", "LT / L2"}, {"righttrigger", "RT / R2"},
                {"dpup", "↑"}, {"dpdown", "↓"}, {"dpleft", "←"}, {"dpright", "→"},
                {"start", "START"}, {"back", "BACK / SELECT"}, {"leftstick", "L3"}, {"rightstick", "R3"},
                {"none", "—"},
        };
        for (String[] n : names) SOURCE_NAMES.put(n[0], n[1]);
    }

    private SharedPreferences prefs;
    /**
     * Either 1 or 2; it selects the preference prefix used by loadMapping and save.
     */
    private int controller = 1;
    /**
     * Action key to source id for the current controller; loadMapping overwrites every entry when
     * the controller changes.
     */
    private final Map<String, String> mapping = new HashMap<>();
    private final Map<String, LinearLayout> tiles = new HashMap<>();
    private final Map<String, TextView> sources = new HashMap<>();
    private FrameLayout root;
    private TextView padStatus, hint;
    private float dp;
    /**
     * Key of the tile waiting for a physical press, or null when nothing is waiting.
     */
    private String listening;
    private ObjectAnimator pulse; // pulsa o botão que está à espera do aperto físico
    /**
     * Posted on root as the nine-second timeout; setListening removes it before every state
     * change, so at most one timeout is pending.
     */
    private final Runnable stop = () -> setListening(null);

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("naruto", MODE_PRIVATE);
        dp = getResources().getDisplayMetrics().density;
        // Runs before any view exists, which is fine because it only touches prefs and mapping.
        loadMapping();
        hideBars();

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        Bitmap bg = null;
        try (InputStream is = getAssets().open("bsf/background.jpg")) {
            bg = BitmapFactory.decodeStream(is);
        } catch (Exception ignored) {
        }
        if (bg != null) {
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(bg);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        View shade = new View(this);
        shade.setBackgroundColor(0xB0050B18);
        root.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding((int) (40 * dp), (int) (14 * dp), (int) (32 * dp), (int) (10 * dp));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        XvStyle.OutlinedText ptitle = XvStyle.title(this, BsfIdioma.t("MAPEAR CONTROLE"), 22);
        ptitle.gradient(0xFFFFE9A0, 0xFFFFB300, 0xFFE65100);
        info.addView(ptitle);
        padStatus = XvStyle.body(this, "", 11f, 0xFF7FD3FF);
        info.addView(padStatus);
        head.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Repõe o mapeamento padrão do controle atual.
        head.addView(BsfUi.slant(this, BsfIdioma.t("PADRÃO"), false, v -> {
            // Resets only the current controller's entries to each row's default source and saves
            // them under that controller's prefix.
            for (String[] a : ACTIONS) mapping.put(a[0], a[3]);
            save();
            refreshAll();
            BsfUi.toast(this, BsfIdioma.t("Botões do controle ") + controller + BsfIdioma.t(" voltaram ao padrão."));
        }));

        // VOLTAR
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vlp.leftMargin = (int) (8 * dp);
        head.addView(BsfUi.slant(this, BsfIdioma.t("VOLTAR"), true, v -> finish()), vlp);
        col.addView(head);

        LinearLayout chips = XvStyle.chips(this,
                new String[]{BsfIdioma.t("CONTROLE 1"), BsfIdioma.t("CONTROLE 2")}, 0, i -> {
                    // Listening stops before the switch, so a pending press is never written into
                    // the other controller's mapping.
                    setListening(null);
                    controller = i + 1;
                    loadMapping();
                    refreshAll();
                });
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.topMargin = (int) (6 * dp);
        clp.bottomMargin = (int) (6 * dp);
        col.addView(chips, clp);

        // With 16 actions this builds 4 rows; index r * 4 + c walks ACTIONS in order, e.g. row 2,
        // column 1 is entry 9, "down".
        for (int r = 0; r < ACTIONS.length / 4; r++) {
            LinearLayout row = new LinearLayout(this);
            for (int c = 0; c < 4; c++) {
                View t = tile(ACTIONS[r * 4 + c]);
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, (int) (60 * dp), 1f);
                // Every column except the last gets a 6 dp gap on its right.
                tlp.rightMargin = c < 3 ? (int) (6 * dp) : 0;
                row.addView(t, tlp);
            }
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.bottomMargin = (int) (6 * dp);
            col.addView(row, rlp);
        }

        hint = XvStyle.body(this, "", 12f, 0xFFFFE9A0);
        hint.setGravity(Gravity.CENTER);
        col.addView(hint);

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Runs after all views exist, because setListening uses root and hint and refreshAll uses
        // the source labels built by tile.
        setListening(null);
        refreshAll();
        refreshPadStatus();
    }

    /**
     * Builds one action tile: a label such as "LB  ·  L1", or just "START" when both labels match,
     * over a one-line source label. A tap on the listening tile cancels listening, and a tap on
     * any other tile moves listening to it. The container and source label are registered in tiles
     * and sources for later lookups.
     */
    private View tile(String[] a) {
        final String key = a[0];
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setBackground(tileBg(false));

        TextView label = XvStyle.body(this, a[1].equals(a[2]) ? a[1] : a[1] + "  ·  " + a[2], 15f, 0xFFF5F7FF);
        label.setGravity(Gravity.CENTER);
        container.addView(label);
        TextView src = XvStyle.body(this, "", 11f, 0xFFFFB300);
        src.setGravity(Gravity.CENTER);
        src.setMaxLines(1);
        container.addView(src);

        container.setOnClickListener(v -> setListening(key.equals(listening) ? null : key));
        tiles.put(key, container);
        sources.put(key, src);
        return container;
    }

    /**
     * Builds a new drawable on each call: the active tile gets an orange gradient with a 2 dp
     * light stroke, and the idle one a dark blue gradient with a 1 dp amber stroke.
     */
    private GradientDrawable tileBg(boolean active) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                active ? new int[]{0xFFFFB300, 0xFFE65100} : new int[]{0xE0142848, 0xE00A162B});
        g.setCornerRadius(8 * dp);
        g.setStroke((int) ((active ? 2 : 1) * dp), active ? 0xFFFFE9A0 : 0x88FFB300);
        return g;
    }

    private void loadMapping() {
        String pfx = controller == 2 ? "pad2_" : "pad_";
        // An action with no saved value gets its default, e.g. with controller 2 and no "pad2_a"
        // key, "a" maps to "south".
        for (String[] a : ACTIONS) mapping.put(a[0], prefs.getString(pfx + a[0], a[3]));
    }

    private void save() {
        String pfx = controller == 2 ? "pad2_" : "pad_";
        SharedPreferences.Editor e = prefs.edit();
        // Writes all sixteen keys at once; apply saves in the background, so a call returns before
        // the disk write ends.
        for (String[] a : ACTIONS) e.putString(pfx + a[0], mapping.get(a[0]));
        e.apply();
    }

    /**
     * Redraws every source label from mapping. Defaults show in amber and remapped actions in
     * blue, e.g. "a" mapped to "east" shows "◀ B / ○" in blue. Any pending "press" prompt on a
     * tile is overwritten.
     */
    private void refreshAll() {
        for (String[] a : ACTIONS) {
            String src = mapping.get(a[0]);
            String name = SOURCE_NAMES.get(src);
            TextView tv = sources.get(a[0]);
            tv.setText("◀ " + (name != null ? name : src));
            tv.setTextColor(src.equals(a[3]) ? 0xFFFFB300 : 0xFF7FD3FF);
        }
    }

    private void setListening(String key) {
        // The timeout and pulse are cleared first, so a stale timeout cannot end a newer listening
        // session.
        root.removeCallbacks(stop);
        if (pulse != null) { pulse.cancel(); pulse = null; } // tira o botão anterior do estado pulsante
        if (listening != null) {
            LinearLayout t = tiles.get(listening);
            t.setBackground(tileBg(false));
            t.setScaleX(1f); t.setScaleY(1f);
            // Restores the previous tile's source text, which still reads the "press the button"
            // prompt.
            refreshAll();
        }
        listening = key;
        if (key == null) {
            hint.setText(BsfIdioma.t("Toque numa ação e aperte o botão do controle que vai fazer isso."));
            return;
        }
        LinearLayout active = tiles.get(key);
        active.setBackground(tileBg(true));
        sources.get(key).setText(BsfIdioma.t("APERTE O BOTÃO…"));
        sources.get(key).setTextColor(0xFFFFFFFF);
        // Pulsa enquanto aguarda o aperto.
        pulse = ObjectAnimator.ofPropertyValuesHolder(active,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f));
        pulse.setDuration(420);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.start();
        hint.setText(BsfIdioma.t("Aperte agora, no controle, o botão que vai fazer \"") + title(key) + "\".");
        // Gives up after 9000 ms with no press and returns to the idle hint.
        root.postDelayed(stop, 9000);
    }

    /**
     * Returns the name used in the hint, e.g. "A / ✕" or "START"; an unknown key is returned
     * unchanged.
     */
    private static String title(String key) {
        for (String[] a : ACTIONS) {
            if (a[0].equals(key)) return a[1].equals(a[2]) ? a[1] : a[1] + " / " + a[2];
        }
        return key;
    }

    /**
     * While listening, assigns source to the waiting action and gives that action's old source to
     * any other action that used source. For example, if "a" is waiting on "south" and "b" has
     * "east", pressing east sets b to south and a to east, so no source ends up on two actions.
     * Otherwise it flashes every tile whose action uses source.
     */
    private void pressed(String source) {
        if (listening != null) {
            String old = mapping.get(listening);
            for (String[] a : ACTIONS) {
                if (!a[0].equals(listening) && source.equals(mapping.get(a[0]))) mapping.put(a[0], old);
            }
            mapping.put(listening, source);
            save();
            setListening(null);
            refreshAll();
            return;
        }
        for (String[] a : ACTIONS) {
            if (source.equals(mapping.get(a[0]))) {
                final LinearLayout tile = tiles.get(a[0]);
                tile.setBackground(tileBg(true));
                tile.postDelayed(() -> {
                    // The highlight is undone after 220 ms, unless the tile became the listening
                    // tile in the meantime, since that tile must keep its active background.
                    if (!a[0].equals(listening)) tile.setBackground(tileBg(false));
                }, 220);
            }
        }
    }

    /**
     * Lists the names of non-virtual input devices whose sources contain all SOURCE_GAMEPAD bits.
     * It runs at start and after each gamepad key press, so a controller connected later shows up
     * only after its first press.
     */
    private void refreshPadStatus() {
        StringBuilder sb = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null) continue;
            int s = d.getSources();
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD && !d.isVirtual()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(d.getName());
            }
        }
        padStatus.setText(sb.length() == 0 ? BsfIdioma.t("Nenhum controle conectado. Ligue um pelo cabo ou Bluetooth.")
                : BsfIdioma.t("Controle: ") + sb);
    }

    /**
     * Turns an Android gamepad key code into a source id; SELECT maps to "back". Other keys return
     * null and are left to the normal dispatch.
     */
    private static String sourceForKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return "south";
            case KeyEvent.KEYCODE_BUTTON_B: return "east";
            case KeyEvent.KEYCODE_BUTTON_X: return "west";
            case KeyEvent.KEYCODE_BUTTON_Y: return "north";
            case KeyEvent.KEYCODE_BUTTON_L1: return "leftshoulder";
            case KeyEvent.KEYCODE_BUTTON_R1: return "rightshoulder";
            case KeyEvent.KEYCODE_BUTTON_L2: return "lefttrigger";
            case KeyEvent.KEYCODE_BUTTON_R2: return "righttrigger";
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return "leftstick";
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return "rightstick";
            case KeyEvent.KEYCODE_BUTTON_START: return "start";
            case KeyEvent.KEYCODE_BUTTON_SELECT: return "back";
            case KeyEvent.KEYCODE_DPAD_UP: return "dpup";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "dpdown";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "dpleft";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "dpright";
            default: return null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int source = e.getSource();
        // Any bit in common with the gamepad, d-pad or joystick source counts here, which is
        // looser than the full-bit test in refreshPadStatus.
        boolean pad = (source & InputDevice.SOURCE_GAMEPAD) != 0
                || (source & InputDevice.SOURCE_DPAD) != 0
                || (source & InputDevice.SOURCE_JOYSTICK) != 0;
        String src = sourceForKey(e.getKeyCode());
        if (pad && src != null) {
            // Only the first down counts, so a held button does not reassign or flash again. Up
            // events and repeats are still consumed below.
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
                pressed(src);
                refreshPadStatus();
            }
            return true; // consome o evento do controle
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Values from the previous motion event, kept so that triggers and the hat act only when their
     * state changes.
     */
    private float lastLT, lastRT, lastHatX, lastHatY;

    /**
     * Returns the largest of the given axes, never below 0, e.g. LTRIGGER 0.2 and BRAKE 0.8 give
     * 0.8; controllers report triggers on either axis.
     */
    private static float axis(MotionEvent e, int... ids) {
        float best = 0;
        for (int id : ids) best = Math.max(best, e.getAxisValue(id));
        return best;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        int source = e.getSource();
        // Needs all SOURCE_JOYSTICK bits; other sources and non-move actions take the default
        // path.
        boolean pad = (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        if (!pad || e.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return super.dispatchGenericMotionEvent(e);
        }
        float lt = axis(e, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE);
        float rt = axis(e, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS);
        // A trigger fires once when it rises past 0.6, e.g. 0.5 to 0.7, and must drop back to 0.6
        // or less before it can fire again.
        if (lt > 0.6f && lastLT <= 0.6f) pressed("lefttrigger");
        if (rt > 0.6f && lastRT <= 0.6f) pressed("righttrigger");
        lastLT = lt;
        lastRT = rt;

        float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // The hat fires when it changes to a non-zero value, e.g. 0 to -1 gives dpleft, and -1
        // straight to 1 gives dpright; returning to 0 fires nothing.
        if (hx != lastHatX && hx != 0) pressed(hx < 0 ? "dpleft" : "dpright");
        if (hy != lastHatY && hy != 0) pressed(hy < 0 ? "dpup" : "dpdown");
        lastHatX = hx;
        lastHatY = hy;
        // Every joystick move is consumed, including stick motion that triggers nothing.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideBars();
    }

    @Override
    protected void onDestroy() {
        // Keeps the pending timeout from running setListening after the activity is destroyed,
        // and stops the pulse of a tile still listening.
        root.removeCallbacks(stop);
        if (pulse != null) pulse.cancel();
        super.onDestroy();
    }

    private void hideBars() {
        // The same immersive flags are applied on create and on each resume.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
