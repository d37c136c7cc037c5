package com.solsarex.port;

/**
 * Cores do título neon (NbTitleView): o tema e os ajustes de alfa e mistura.
 */
final class NbStyle {

    /** Variante do tema; 1 troca o texto do título. */
    static int mode;
    static final int EMBER = 0xFFFF8A1F, NEON = 0xFF3FD8FF;

    private NbStyle() {
    }

    /** A cor com o alfa multiplicado por f. */
    static int fade(int color, float f) {
        return Math.round((color >>> 24) * f) << 24 | (color & 0xFFFFFF);
    }

    /** Mistura canal a canal de a para b; t = 0 dá a, t = 1 dá b. */
    static int blend(int a, int b, float t) {
        int r = 0;
        for (int s = 0; s < 32; s += 8) {
            int x = a >>> s & 0xFF, y = b >>> s & 0xFF;
            r |= Math.round(x + (y - x) * t) << s;
        }
        return r;
    }
}
