/*
 * Draws a centred neon-style title of two or three words, with a small line of text above it and a
 * subtitle below, set between fading rules that end in diamonds. The constructor picks the words,
 * per-word colours, subtitle and top text from the build's game id or NbStyle.mode. It also picks
 * the typeface: a bold cursive one when it exists, otherwise a skewed black italic. onMeasure and
 * onSizeChanged both run compute() to fit the text to the width, and onSizeChanged then
 * pre-renders each word into a glow bitmap and a tube bitmap and lays out the subtitle and rules.
 * onDraw advances an animation clock, draws each word's two bitmaps with alphas set by the
 * flicker, draws the rules and subtitle, and requests the next frame.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.Random;

/**
 * Title (e.g. "Naruto × Boruto") in outlined font. Each word has its own layer with an
 * outline and a core + tight halo glow. The words flicker independently like a neon
 * tube with poor contact. The subtitle is rendered separately, in small strong type,
 * between two lines. Bitmaps are pre-rendered on resize → animate with cheap drawBitmap.
 */
public class NbTitleView extends View {

    /**
     * Sizes every per-word array; the longest WORDS list set in the constructor has three entries,
     * matching the three initial values in level.
     */
    private static final int MAX_WORDS = 3;

    private final Paint kanaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spritePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rule = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gem = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path diamond = new Path();
    private Shader ruleLeft, ruleRight;

    /**
     * glow holds each word's blurred halo layer and tube its sharp outline and core; both are
     * created in onSizeChanged, and onDraw draws nothing until glow[0] exists.
     */
    private final Bitmap[] glow = new Bitmap[MAX_WORDS];
    private final Bitmap[] tube = new Bitmap[MAX_WORDS];
    private final float[] wordX = new float[MAX_WORDS];
    /**
     * Times on the animation clock, in seconds: nextFlicker is the earliest start of a word's next
     * flicker, and flickerEnd is when its current flicker stops.
     */
    private final float[] nextFlicker = new float[MAX_WORDS];
    private final float[] flickerEnd = new float[MAX_WORDS];
    /**
     * Brightness multiplier per word: 1 when steady, and 0.28 on the dim beats of a flicker.
     */
    private final float[] level = {1f, 1f, 1f};
    /**
     * The fixed seed makes every new view replay the same flicker timing sequence.
     */
    private final Random random = new Random(17);

    private final String[] WORDS;
    private final int[] wordColors;
    private final String SUBTITLE;
    private final String KANA;

    private final String TEXT;
    private final Typeface face;
    private final boolean fakeSkew;

    private float density;
    private float textSize, pad, blockHeight, subSize, kanaSize, kanaBlock;
    private float titleTop, subtitleBaseline, ruleY, subWidth, subX;
    private float totalHeight;

    private long lastFrame;
    private float time;

    public NbTitleView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;

        // Each flag can be true only when all earlier flags are false, so at most one game branch
        // is taken; with no match, NbStyle.mode chooses between the last two layouts.
        boolean gearsMod = "gearspc".equals(BuildConfig.GAME);
        boolean mkMod = !gearsMod && "mkkepc".equals(BuildConfig.GAME);
        boolean nfsMod = !gearsMod && !mkMod && "nfsmwpc".equals(BuildConfig.GAME);
        boolean boruMod = !gearsMod && !mkMod && !nfsMod && "storm4pc".equals(BuildConfig.GAME);
        if (gearsMod) {
            WORDS = new String[]{"Gears", "of War"};
            wordColors = new int[]{0xFFE6E6E6, 0xFFC81C1C};
            SUBTITLE = "GAMES FOR WINDOWS · PC NATIVO";
            KANA = "";
        } else if (mkMod) {
            WORDS = new String[]{"Mortal", "Kombat"};
            wordColors = new int[]{0xFFFFC23A, 0xFFE0261B};
            SUBTITLE = "KOMPLETE EDITION · PC NATIVO";
            KANA = "";
        } else if (nfsMod) {
            WORDS = new String[]{"Most", "Wanted"};
            wordColors = new int[]{0xFFF2F2F2, 0xFFB5E61D};
            SUBTITLE = "NEED FOR SPEED · PC NATIVO";
            KANA = "";
        } else if (boruMod) {
            WORDS = new String[]{"Storm", "4"};
            wordColors = new int[]{0xFFFF7A1A, 0xFF3FB6FF};
            SUBTITLE = "NARUTO SHIPPUDEN · PC NATIVO";
            KANA = "疾風伝 ナルト";
        } else if (NbStyle.mode == 1) {
            boolean ue4 = "storm4".equals(BuildConfig.GAME);
            WORDS = ue4 ? new String[]{"Storm", "4 MOD"} : new String[]{"Storm", "Revolution"};
            wordColors = new int[]{0xFFFFF4EA, 0xFFFF2A4D};
            SUBTITLE = "NARUTO SHIPPUDEN";
            KANA = "疾風伝 ナルト";
        } else {
            WORDS = new String[]{"Naruto", "×", "Boruto"};
            wordColors = new int[]{0xFFFF7A1A, 0xFFFFF1D6, 0xFF3FB6FF};
            SUBTITLE = "STORM CONNECTIONS";
            KANA = "ナルト × ボルト";
        }

        kanaPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        kanaPaint.setTextAlign(Paint.Align.CENTER);
        kanaPaint.setLetterSpacing(0.45f);
        kanaPaint.setColor(NbStyle.EMBER);
        kanaPaint.setShadowLayer(6f * density, 0, 0, NbStyle.fade(NbStyle.NEON, 0.8f));

        StringBuilder full = new StringBuilder();
        // The words are joined with single spaces, so TEXT can be measured as one run and each
        // word placed at its offset inside it.
        for (int i = 0; i < WORDS.length; i++) full.append(i > 0 ? " " : "").append(WORDS[i]);
        TEXT = full.toString();

        // If "cursive" measures differently from plain sans-serif, a real cursive font exists
        Typeface cursive = Typeface.create("cursive", Typeface.BOLD);
        // Both faces are measured at 100px; a gap of more than 1px means "cursive" resolved to a
        // font of its own.
        Paint probe = new Paint();
        probe.setTextSize(100f);
        probe.setTypeface(cursive);
        float withCursive = probe.measureText(TEXT);
        probe.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        boolean hasCursive = Math.abs(withCursive - probe.measureText(TEXT)) > 1f;
        // The fallback has no slant of its own, so fakeSkew makes textPaint add a synthetic one.
        face = hasCursive ? cursive : Typeface.create("sans-serif-black", Typeface.BOLD_ITALIC);
        fakeSkew = !hasCursive;

        subPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        subPaint.setColor(0xFFF5EAD6);
        subPaint.setLetterSpacing(0.42f);
        subPaint.setShadowLayer(3f * density, 0, density, 0xCC000000);

        rule.setStyle(Paint.Style.STROKE);
        rule.setStrokeWidth(Math.max(1f, 1.1f * density));
        gem.setStyle(Paint.Style.FILL);
        gem.setColor(NbStyle.EMBER);

        // Each word's first flicker falls between 1.5 and 4.5 seconds after the clock starts.
        for (int i = 0; i < WORDS.length; i++) nextFlicker[i] = 1.5f + random.nextFloat() * 3f;
    }

    /**
     * A new Paint is returned on each call, so callers can change its style, stroke and mask
     * filter without affecting one another.
     */
    private Paint textPaint(float size) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(face);
        p.setTextSize(size);
        if (fakeSkew) p.setTextSkewX(-0.26f);
        return p;
    }

    /**
     * Every size derives from the width. With textSize 60 and density 2: pad 15.6, subSize =
     * max(16, min(23, 12)) = 16, kanaSize = max(18, min(26, 13.2)) = 18, kanaBlock 20.7.
     */
    private void compute(int width) {
        textSize = fitSize(width);
        pad = textSize * 0.26f;
        Paint probe = textPaint(textSize);
        blockHeight = probe.descent() - probe.ascent() + pad * 2f;
        subSize = Math.max(8f * density, Math.min(11.5f * density, textSize * 0.20f));
        kanaSize = Math.max(9f * density, Math.min(13f * density, textSize * 0.22f));
        kanaBlock = kanaSize * 1.15f;
        // Stacks the top-text band, the title block with half a pad of overlap removed, the
        // subtitle size and a 5dp margin.
        totalHeight = kanaBlock + blockHeight - pad * 0.5f + subSize + 5f * density;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        compute(w);
        // Height follows from the width alone, so hSpec plays no part.
        setMeasuredDimension(w, (int) Math.ceil(totalHeight));
    }

    private float fitSize(int width) {
        float natural = textPaint(100f).measureText(TEXT);
        float max = 68f * density, min = 20f * density;
        // Text width scales linearly with size, so the 100px measurement gives the size that fills
        // 90% of the width. With width 1000, natural 500 and density 2, this is 180, clamped to
        // 136; max(1, natural) avoids dividing by zero.
        return Math.max(min, Math.min(max, (width * 0.90f) / Math.max(1f, natural) * 100f));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero dimension can't back a bitmap, so layout waits for a real size.
        if (w <= 0 || h <= 0) return;
        compute(w);
        Paint p = textPaint(textSize);
        float ascent = p.ascent();
        titleTop = kanaBlock;

        kanaPaint.setTextSize(kanaSize);

        float blockWidth = p.measureText(TEXT);
        float startX = (w - blockWidth) / 2f;
        for (int i = 0; i < WORDS.length; i++) {
            // Old bitmaps are released before a resize replaces them; glow and tube are always
            // created together, so checking one is enough.
            if (glow[i] != null) {
                glow[i].recycle();
                tube[i].recycle();
            }
            // A word's offset is the width of TEXT before the word's first occurrence; subtracting
            // pad lines the glyphs up with the bitmap's inner margin.
            String before = TEXT.substring(0, TEXT.indexOf(WORDS[i]));
            float x0 = before.isEmpty() ? 0 : p.measureText(before);
            float wordWidth = p.measureText(WORDS[i]);
            wordX[i] = startX + x0 - pad;
            // A pad of margin on every side leaves room for the blurred halo.
            int bw = (int) Math.ceil(wordWidth + pad * 2f);
            int bh = (int) Math.ceil(blockHeight);
            glow[i] = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            tube[i] = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            // ascent is negative, so the baseline pad - ascent puts the top of the glyphs one pad
            // below the bitmap's top edge.
            renderWord(WORDS[i], wordColors[i], glow[i], tube[i], pad, pad - ascent);
        }

        subPaint.setTextSize(subSize);
        float avail = w * 0.62f;
        // letterSpacing is in ems, so multiplying it by the text size gives one gap's width in
        // pixels, which is subtracted from the measured width.
        float sw = subPaint.measureText(SUBTITLE) - subPaint.getLetterSpacing() * subPaint.getTextSize();
        // Shrinks the subtitle proportionally to fit 62% of the width; for example, sw 500 against
        // avail 400 scales the size by 0.8.
        if (sw > avail) subPaint.setTextSize(subSize * avail / sw);
        subWidth = subPaint.measureText(SUBTITLE) - subPaint.getLetterSpacing() * subPaint.getTextSize();
        subX = (w - subWidth) / 2f;

        // Same stacking as totalHeight without the bottom margin, using the unshrunk subSize.
        subtitleBaseline = titleTop + blockHeight - pad * 0.5f + subSize;
        // Raises the rules by about a third of the subtitle's size so they sit near the middle of
        // the capitals.
        ruleY = subtitleBaseline - subPaint.getTextSize() * 0.36f;
        float gapPx = 9f * density, endPad = 6f * density;
        // Each gradient runs from transparent at the view's edge to opaque at gapPx from the
        // subtitle; onDraw must use the same gapPx and endPad for the line ends.
        ruleLeft = new LinearGradient(endPad, 0, subX - gapPx, 0, 0x00FFB347, 0xFFFFB347, Shader.TileMode.CLAMP);
        ruleRight = new LinearGradient(subX + subWidth + gapPx, 0, w - endPad, 0, 0xFFFFB347, 0x00FFB347, Shader.TileMode.CLAMP);
    }

    private void renderWord(String word, int color, Bitmap glowBmp, Bitmap tubeBmp, float x, float y) {
        Canvas gc = new Canvas(glowBmp);
        Paint fill = textPaint(textSize);

        // Glow layer, step one: a thick, dark stroked underlay that sets the word off from the
        // background.
        fill.setStyle(Paint.Style.FILL_AND_STROKE);
        fill.setStrokeJoin(Paint.Join.ROUND);
        fill.setColor(0xD0050206);
        fill.setStrokeWidth(textSize * 0.11f);
        gc.drawText(word, x, y, fill);
        fill.setColor(color);
        fill.setStrokeWidth(textSize * 0.05f);
        fill.setMaskFilter(new BlurMaskFilter(textSize * 0.20f, BlurMaskFilter.Blur.NORMAL));
        // The same blurred pass is drawn twice at alpha 210 to make the wide halo denser.
        fill.setAlpha(210);
        gc.drawText(word, x, y, fill);
        gc.drawText(word, x, y, fill);
        fill.setMaskFilter(new BlurMaskFilter(textSize * 0.075f, BlurMaskFilter.Blur.NORMAL));
        // setColor also replaces the alpha, so this tighter halo uses the blended colour's own
        // alpha rather than 210.
        fill.setColor(NbStyle.blend(color, 0xFFFFFFFF, 0.25f));
        gc.drawText(word, x, y, fill);

        Canvas tc = new Canvas(tubeBmp);
        Paint line = textPaint(textSize);
        line.setStyle(Paint.Style.FILL_AND_STROKE);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setColor(color);
        line.setStrokeWidth(textSize * 0.05f);
        tc.drawText(word, x, y, line);
        // Fill without stroke makes the pale core thinner than the coloured outline below it,
        // leaving a rim of colour.
        line.setStyle(Paint.Style.FILL);
        line.setColor(NbStyle.blend(color, 0xFFFFFFFF, 0.82f));
        tc.drawText(word, x, y, line);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.nanoTime();
        // dt is 0 on the first frame and capped at 0.05s, so a stall can't jump the clock past
        // flicker windows.
        float dt = lastFrame == 0 ? 0 : Math.min((now - lastFrame) / 1_000_000_000f, 0.05f);
        lastFrame = now;
        time += dt;

        if (glow[0] == null) return;

        canvas.drawText(KANA, getWidth() / 2f, kanaSize * 0.95f, kanaPaint);

        for (int i = 0; i < WORDS.length; i++) {
            // A new flicker starts only once the scheduled time has come and any current flicker
            // has ended.
            if (time >= nextFlicker[i] && time >= flickerEnd[i]) {
                // A flicker lasts 0.12 to 0.34s; the last word waits 1.2 to 3.8s before its next
                // one, the others 3 to 8s.
                flickerEnd[i] = time + 0.12f + random.nextFloat() * 0.22f;
                boolean last = (i == WORDS.length - 1);
                nextFlicker[i] = flickerEnd[i] + (last ? 1.2f + random.nextFloat() * 2.6f : 3f + random.nextFloat() * 5f);
            }
            boolean flick = time < flickerEnd[i];
            // time * 28 steps about 28 times a second, and a step whose value plus i is divisible
            // by 3 is dim. For example, at time 2.0 with i = 0, 56 % 3 = 2, so that step is full.
            level[i] = flick ? ((int) (time * 28f + i) % 3 == 0 ? 0.28f : 1f) : 1f;
            // A slow hum between 0.88 and 1.0, with its phase offset per word.
            float hum = 0.94f + 0.06f * (float) Math.sin(time * 2.2f + i * 1.7f);
            // On a dim beat the glow alpha drops to at most 0.28 × 0.55 ≈ 0.15; when steady it
            // follows the hum.
            float strength = level[i] < 1f ? 0.55f : 1f;
            spritePaint.setAlpha((int) (Math.min(1f, hum * level[i] * strength) * 255));
            canvas.drawBitmap(glow[i], wordX[i], titleTop, spritePaint);
            // The tube ignores the hum: full alpha when steady, half on dim beats.
            spritePaint.setAlpha((int) (Math.min(1f, level[i] < 1f ? 0.5f : 1f) * 255));
            canvas.drawBitmap(tube[i], wordX[i], titleTop, spritePaint);
        }

        float gapPx = 9f * density, endPad = 6f * density;
        float leftEnd = subX - gapPx, rightStart = subX + subWidth + gapPx;
        rule.setShader(ruleLeft);
        canvas.drawLine(endPad, ruleY, leftEnd, ruleY, rule);
        rule.setShader(ruleRight);
        canvas.drawLine(rightStart, ruleY, getWidth() - endPad, ruleY, rule);
        rule.setShader(null);
        // Each diamond, of radius 2.6dp, sits 2dp in from the inner end of its rule.
        diamond(leftEnd - 2f * density, ruleY, 2.6f * density);
        canvas.drawPath(diamond, gem);
        diamond(rightStart + 2f * density, ruleY, 2.6f * density);
        canvas.drawPath(diamond, gem);

        canvas.drawText(SUBTITLE, subX, subtitleBaseline, subPaint);

        // Schedules the next frame every time, so the animation keeps running.
        postInvalidateOnAnimation();
    }

    /**
     * Rebuilds the single shared path, so each diamond must be drawn before the next call.
     */
    private void diamond(float cx, float cy, float r) {
        diamond.reset();
        diamond.moveTo(cx, cy - r);
        diamond.lineTo(cx + r, cy);
        diamond.lineTo(cx, cy + r);
        diamond.lineTo(cx - r, cy);
        diamond.close();
    }
}
