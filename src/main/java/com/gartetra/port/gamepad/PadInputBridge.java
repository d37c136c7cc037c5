package com.gartetra.port.gamepad;

/**
 * Ponte em memória que guarda o estado do controle virtual e o repassa a um
 * {@link Sink} a cada alteração.
 */
public final class PadInputBridge {

    public interface Sink {
        void onState(int buttons, int lx, int ly, int rx, int ry, int lt, int rt);
    }

    // Índices dos botões em XINPUT
    public static final int BTN_A = 0, BTN_B = 1, BTN_X = 2, BTN_Y = 3;
    public static final int BTN_BACK = 4, BTN_GUIDE = 5, BTN_START = 6;
    public static final int BTN_L3 = 7, BTN_R3 = 8, BTN_LB = 9, BTN_RB = 10;
    public static final int BTN_DPAD_UP = 11, BTN_DPAD_DOWN = 12,
                            BTN_DPAD_LEFT = 13, BTN_DPAD_RIGHT = 14;
    public static final int BTN_COUNT = 16;

    // Mesmos valores que XINPUT_GAMEPAD_* em XInput.h
    private static final int[] XINPUT = {
        0x1000 /*A*/,   0x2000 /*B*/,  0x4000 /*X*/,   0x8000 /*Y*/,
        0x0020 /*BACK*/, 0x0400 /*GUIDE*/, 0x0010 /*START*/,
        0x0040 /*L3*/,  0x0080 /*R3*/,  0x0100 /*LB*/, 0x0200 /*RB*/,
        0x0001 /*UP*/,  0x0002 /*DOWN*/, 0x0004 /*LEFT*/, 0x0008 /*RIGHT*/,
        0
    };

    private static Sink sSink;
    private static int sButtons;
    private static final int[] sAxes = new int[4]; // lx, ly, rx, ry (em ly já invertido)
    private static final int[] sTriggers = new int[2];

    private PadInputBridge() {}

    public static void setSink(Sink sink) { sSink = sink; }

    public static void setButton(int button, boolean down) {
        // Index must be 0..15; index 15 maps to mask 0, so it changes nothing, and anything
        // outside the table throws.
        int mask = XINPUT[button];
        // Sets or clears one bit; repeating a call leaves the state unchanged but still sends it.
        sButtons = down ? (sButtons | mask) : (sButtons & ~mask);
        send();
    }

    // x/y normalizados (-1..1); y é invertido para a convenção do XInput
    // (para cima = valor positivo).
    public static void setStick(int which, float x, float y) {
        // which = 0 writes lx/ly, 1 writes rx/ry; x = 0.5 gives round(16383.5) = 16384.
        sAxes[which * 2] = axis(x);
        sAxes[which * 2 + 1] = axis(-y);
        send();
    }

    public static final int STICK_LEFT = 0, STICK_RIGHT = 1;

    // v normalizado 0..1
    public static void setTrigger(int which, float v) {
        // Clamped to 0..255; v = 0.5 gives round(127.5) = 128.
        sTriggers[which] = Math.round(Math.max(0f, Math.min(1f, v)) * 255);
        send();
    }

    public static final int TRIGGER_LEFT = 0, TRIGGER_RIGHT = 1;

    private static int axis(float v) {
        float c = Math.max(-1f, Math.min(1f, v));
        return Math.round(c * 32767);
    }

    private static void send() {
        // Read once so the null check and the call use the same sink even if setSink runs in
        // between.
        Sink s = sSink;
        if (s != null) {
            s.onState(sButtons, sAxes[0], sAxes[1], sAxes[2], sAxes[3],
                      sTriggers[0], sTriggers[1]);
        }
    }
}
