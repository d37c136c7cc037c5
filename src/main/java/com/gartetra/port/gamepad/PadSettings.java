package com.gartetra.port.gamepad;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalix.home.BsfPadrao;

/**
 * Configurações do controle virtual, no arquivo de preferências "pad_settings".
 * get() lê um retrato novo; cada setter grava na hora e atualiza esta mesma instância.
 */
public final class PadSettings {

    private static final String PREFS = "pad_settings";
    private static final int COUNT = 24; // control ids 0..23

    static final float DEFAULT_SCALE = 0.77f;
    static final float DEFAULT_OPACITY = 0.26f;
    private static final float DEFAULT_CAMERA_SENS = 1f;

    private final SharedPreferences mPrefs;
    private boolean mHidden, mHaptics, mCameraTouch;
    private float mScale, mOpacity, mCameraSens;
    // Per control: offset from the default centre as a fraction of the view, size and "off".
    private final float[] mDx = new float[COUNT], mDy = new float[COUNT], mSize = new float[COUNT];
    private final boolean[] mOff = new boolean[COUNT];

    private PadSettings(SharedPreferences p) {
        mPrefs = p;
        load();
    }

    /** Lê o arquivo; o que falta fica com o padrão. */
    private void load() {
        SharedPreferences p = mPrefs;
        mHidden = p.getBoolean("hidden", false);
        mScale = p.getFloat("scale", DEFAULT_SCALE);
        mOpacity = p.getFloat("opacity", DEFAULT_OPACITY);
        mHaptics = p.getBoolean("haptics", true);
        mCameraTouch = p.getBoolean("camera_touch", false);
        mCameraSens = p.getFloat("camera_sens", DEFAULT_CAMERA_SENS);
        for (int id = 0; id < COUNT; id++) {
            mDx[id] = p.getFloat("dx_" + id, 0f);
            mDy[id] = p.getFloat("dy_" + id, 0f);
            mSize[id] = p.getFloat("scale_" + id, 1f);
            mOff[id] = p.getBoolean("off_" + id, false);
        }
    }

    public static PadSettings get(Context c) {
        return new PadSettings(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    public boolean hidden() { return mHidden; }

    public void setHidden(boolean v) {
        mHidden = v;
        mPrefs.edit().putBoolean("hidden", v).apply();
    }

    public float scale() { return mScale; }

    public void setScale(float v) {
        mScale = clamp(v, 0.5f, 2f);
        mPrefs.edit().putFloat("scale", mScale).apply();
    }

    public float opacity() { return mOpacity; }

    public void setOpacity(float v) {
        mOpacity = clamp(v, 0.15f, 1f);
        mPrefs.edit().putFloat("opacity", mOpacity).apply();
    }

    public boolean haptics() { return mHaptics; }

    public void setHaptics(boolean v) {
        mHaptics = v;
        mPrefs.edit().putBoolean("haptics", v).apply();
    }

    public boolean cameraTouch() { return mCameraTouch; }

    public void setCameraTouch(boolean v) {
        mCameraTouch = v;
        mPrefs.edit().putBoolean("camera_touch", v).apply();
    }

    public float cameraSens() { return mCameraSens; }

    public void setCameraSens(float v) {
        mCameraSens = clamp(v, 0.25f, 3f);
        mPrefs.edit().putFloat("camera_sens", mCameraSens).apply();
    }

    public float controlDx(int id) { return mDx[id]; }

    public float controlDy(int id) { return mDy[id]; }

    public float controlScale(int id) { return mSize[id]; }

    public boolean controlOff(int id) { return mOff[id]; }

    /** Posição e tamanho de um controle numa única gravação. */
    public void setControlLayout(int id, float dx, float dy, float scale) {
        mDx[id] = dx;
        mDy[id] = dy;
        mSize[id] = clamp(scale, 0.5f, 2f);
        mPrefs.edit().putFloat("dx_" + id, dx).putFloat("dy_" + id, dy)
                .putFloat("scale_" + id, mSize[id]).apply();
    }

    public void setControlOff(int id, boolean off) {
        mOff[id] = off;
        mPrefs.edit().putBoolean("off_" + id, off).apply();
    }

    /** Posição e tamanho de todos os controles de volta ao padrão; os ocultos continuam ocultos. */
    public void resetLayout() {
        SharedPreferences.Editor ed = mPrefs.edit();
        for (int id = 0; id < COUNT; id++) {
            mDx[id] = 0f;
            mDy[id] = 0f;
            mSize[id] = 1f;
            ed.remove("dx_" + id).remove("dy_" + id).remove("scale_" + id);
        }
        ed.apply();
    }

    /** Tudo de volta ao padrão: o arquivo inteiro é apagado. */
    public void resetToDefaults() {
        // apply() updates the in-memory values at once, so load() reads back the defaults.
        mPrefs.edit().clear().apply();
        load();
    }

    /**
     * Grava as prefs do controle em pad_settings.txt na pasta de arquivos externos do app, com
     * as mesmas linhas do config_atual.txt, para poder virar bsf/padrao/config.txt. Nunca lança.
     */
    public static void exportar(Context c) {
        BsfPadrao.exporta(c, "pad_settings.txt", PREFS);
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
