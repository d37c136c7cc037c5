package com.gartetra.port.gamepad;

/**
 * Geometria do controle virtual: layout padrão em paisagem (índice = id do controle), aba de
 * borda, ajuste do editor e teste de toque.
 */
final class PadGeometry {
    private PadGeometry() {}

    /** Um controle na tela. type: 0 analógico, 1 direcional, 2 botão, 3 pílula. */
    static final class Control {
        final int id, type;
        final float cx, cy;
        // Round controls use radius (halfW = halfH = radius); pills and the tab have radius 0
        // and are rectangles of halfW x halfH.
        final float radius, halfW, halfH, hitRadius;

        Control(int id, int type, float cx, float cy, float radius, float halfW, float halfH,
                float hitRadius) {
            this.id = id;
            this.type = type;
            this.cx = cx;
            this.cy = cy;
            this.radius = radius;
            this.halfW = halfW;
            this.halfH = halfH;
            this.hitRadius = hitRadius;
        }
    }

    // Skills and the outer ring sit on arcs around the face buttons, from below-left (160
    // degrees, canvas y grows downward) to above-left (250), clear of the top-right pills.
    private static final float ARC_FROM = 160f, ARC_TO = 250f;

    /**
     * Layout padrão. Os tamanhos seguem unit() vezes a escala global, e as posições são medidas
     * a partir das bordas seguras nessa mesma unidade, então a escala também move os controles.
     */
    static Control[] build(int w, int h, int insetL, int insetT, int insetR, int insetB,
            float scale) {
        Control[] cs = new Control[24]; // id 14 has no control and stays null
        float u = unit(w, h) * scale;
        float m = Math.min(w, h) * 0.04f; // margin inside the safe area
        float l = insetL + m, t = insetT + m, r = w - insetR - m, b = h - insetB - m;
        float stick = u * 0.17f, dpad = u * 0.12f, face = u * 0.085f, skill = u * 0.07f;
        float pill = u * 0.06f, sys = u * 0.05f, gap = u * 0.02f;

        // Left: stick up in the corner, d-pad below and to its right (the d-pad cross reaches
        // 1.08 of its radius).
        float sx = l + stick * 1.1f;
        cs[0] = round(0, 0, sx, b - stick * 1.6f, stick, 1.35f);
        cs[2] = round(2, 1, sx + (stick + dpad * 1.08f) * 1.25f, b - dpad * 1.1f, dpad, 1.2f);

        // Face diamond in the bottom-right corner: A bottom, B right, X left, Y top.
        float d = face * 1.75f;
        float fx = r - d - face * 1.1f, fy = b - d - face * 1.1f;
        cs[3] = round(3, 2, fx, fy + d, face, 1.2f);
        cs[4] = round(4, 2, fx + d, fy, face, 1.2f);
        cs[5] = round(5, 2, fx - d, fy, face, 1.2f);
        cs[6] = round(6, 2, fx, fy - d, face, 1.2f);

        // Skills 15-18 on the inner arc; aim, guard and the ultimates (19-23) on the outer one.
        float ring1 = d + face + skill + gap * 2f;
        float ring2 = ring1 + skill * 2f + gap;
        arc(cs, 15, 4, fx, fy, ring1, skill);
        arc(cs, 19, 5, fx, fy, ring2, skill);

        // Right stick at the bottom, left of the outer arc.
        float ax = fx + (float) Math.cos(Math.toRadians(ARC_FROM)) * ring2;
        cs[1] = round(1, 0, ax - skill - gap * 2f - stick, b - stick * 1.1f, stick, 1.35f);

        // Pills in the top corners, below a band as tall as the touch-buttons screen's header
        // (BsfBotoesActivity, top left): triggers outermost, bumpers inside them.
        float pw = pill * 1.3f, pt = t + h * 0.12f + pill;
        cs[9] = pill(9, l + pw, pt, pill);
        cs[7] = pill(7, l + pw * 3f + gap, pt, pill);
        cs[10] = pill(10, r - pw, pt, pill);
        cs[8] = pill(8, r - pw * 3f - gap, pt, pill);

        // Back, gear and start in a row at the top, above the monitor's card (a sixth of the way
        // down), Back in the middle so the row clears that header, which reaches about there.
        float mx = (l + r) / 2f + sys * 2.8f;
        cs[11] = round(11, 2, mx - sys * 2.8f, t + sys, sys, 1.3f);
        cs[13] = round(13, 2, mx, t + sys, sys, 1.3f);
        cs[12] = round(12, 2, mx + sys * 2.8f, t + sys, sys, 1.3f);
        return cs;
    }

    /** Aba mostrada com o controle oculto: barra vertical na borda direita, no meio da altura. */
    static Control buildTab(int w, int h, int insetL, int insetT, int insetR, int insetB,
            float scale) {
        float hw = unit(w, h) * scale * 0.045f;
        return new Control(-1, 3, w - insetR - hw, (insetT + h - insetB) / 2f, 0f, hw, hw * 3f, 0f);
    }

    /**
     * Novo controle com o delta do editor: centro deslocado por dx*w e dy*h, tamanhos vezes
     * scale, e mantido inteiro dentro da tela.
     */
    static Control adjust(Control base, int w, int h, float dx, float dy, float scale) {
        float hw = base.halfW * scale, hh = base.halfH * scale;
        float cx = Math.max(hw, Math.min(w - hw, base.cx + dx * w));
        float cy = Math.max(hh, Math.min(h - hh, base.cy + dy * h));
        return new Control(base.id, base.type, cx, cy, base.radius * scale, hw, hh,
                base.hitRadius * scale);
    }

    static float dist2(float x, float y, float cx, float cy) {
        float dx = x - cx, dy = y - cy;
        return dx * dx + dy * dy;
    }

    /** Round controls test hitRadius; rectangles (radius 0) test halfW x halfH. */
    static boolean hitContains(Control c, float x, float y) {
        if (c.radius > 0f) return dist2(x, y, c.cx, c.cy) <= c.hitRadius * c.hitRadius;
        return Math.abs(x - c.cx) <= c.halfW && Math.abs(y - c.cy) <= c.halfH;
    }

    /** id do controle tocado, ou -1; onde as áreas se sobrepõem vence o centro mais próximo. */
    static int hitResolve(Control[] cs, float x, float y) {
        int best = -1;
        float bestD = Float.MAX_VALUE;
        for (Control c : cs) {
            if (c == null || !hitContains(c, x, y)) continue;
            float d = dist2(x, y, c.cx, c.cy);
            if (d < bestD) {
                best = c.id;
                bestD = d;
            }
        }
        return best;
    }

    // Short side, but at most half the long side, so 4:3 screens keep room between the two
    // clusters.
    private static float unit(int w, int h) {
        return Math.min(Math.min(w, h), Math.max(w, h) / 2f);
    }

    private static Control round(int id, int type, float cx, float cy, float r, float hit) {
        return new Control(id, type, cx, cy, r, r, r, r * hit);
    }

    // Drawn as a disc of radius p, with a slightly wider touch rectangle.
    private static Control pill(int id, float cx, float cy, float p) {
        return new Control(id, 3, cx, cy, 0f, p * 1.3f, p, 0f);
    }

    // count buttons with consecutive ids from first, spread evenly over the arc.
    private static void arc(Control[] cs, int first, int count, float cx, float cy, float ring,
            float r) {
        for (int i = 0; i < count; i++) {
            double a = Math.toRadians(ARC_FROM + (ARC_TO - ARC_FROM) * i / (count - 1));
            cs[first + i] = round(first + i, 2, cx + (float) Math.cos(a) * ring,
                    cy + (float) Math.sin(a) * ring, r, 1.15f);
        }
    }
}
