/*
 * Lays out only the first child at the full width and scales it down uniformly, to no less than
 * half size, when its natural height exceeds the available height. It then centers the child
 * vertically. onMeasure computes the scale and stores it in a field that onLayout applies.
 */
package com.solsarex.port;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Escala o primeiro filho para caber na altura sem distorcer e o centraliza verticalmente.
 **/
public class FitLayout extends ViewGroup {

    /**
     * Set during measuring and read during layout, so it is only valid after a measure pass.
     */
    private float scale = 1f;

    public FitLayout(Context c) {
        super(c);
        setClipChildren(false);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        View child = getChildAt(0);
        int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
        if (child == null || child.getVisibility() == GONE) {
            setMeasuredDimension(w, h);
            return;
        }
        int unconstrained = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), unconstrained);
        int natural = child.getMeasuredHeight();
        scale = 1f;
        // Re-measuring at a width of w/scale lets text reflow, which can change the height, so
        // this repeats up to four times. For example, with h=800 and natural=1000, scale becomes
        // 0.8 and the child is measured at 1.25w; if it is then 900 tall, 720 is within h+1 and
        // the loop stops.
        for (int i = 0; i < 4 && h > 0 && natural * scale > h + 1; i++) {
            scale = Math.max(.5f, h / (float) natural);
            child.measure(MeasureSpec.makeMeasureSpec(Math.round(w / scale), MeasureSpec.EXACTLY), unconstrained);
            natural = child.getMeasuredHeight();
        }
        // When no height is given, the view takes the scaled child height.
        setMeasuredDimension(w, h <= 0 ? Math.round(child.getMeasuredHeight() * scale) : h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child == null) return;
        int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
        child.layout(0, 0, w, h);
        child.setPivotX(0);
        child.setPivotY(0);
        child.setScaleX(scale);
        child.setScaleY(scale);
        // The pivot is at the top-left, so scaling shrinks the child toward the origin. This
        // translation centers it, and it is clamped to 0 when the child is still taller than the
        // view.
        child.setTranslationY(Math.max(0f, ((b - t) - h * scale) / 2f));
    }
}
