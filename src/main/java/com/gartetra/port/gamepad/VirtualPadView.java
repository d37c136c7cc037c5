/*
 * Draws an on-screen gamepad on a Canvas and turns multi-touch into stick, d-pad, button and
 * trigger states sent through PadInputBridge. rebuild() derives the controls from the view size,
 * the display-cutout insets and each control's PadSettings delta; onTouchEvent then routes each
 * finger through onPointerDown, updateControl and releasePointer, with per-finger state kept in a
 * SparsePointerArray of pooled Pointer objects. Skill buttons run timed combos through runnables
 * posted on the view (trigger, delayed face press, minimum hold, trigger tail). A frame tick runs
 * while press eases or trigger ramps are moving. In edit mode the same touches move and
 * pinch-scale controls instead, and the result is written to PadSettings when the gesture ends.
 */
package com.gartetra.port.gamepad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

/**
 * On-screen gamepad: controls are drawn with Canvas, with optional bitmap art
 * for some buttons.
 */
public class VirtualPadView extends View {

    private static final String TAG = "VirtualPad";

    /** Listener for the layout editor. */
    public interface EditListener {
        /** The edited control changed (-1 = none) or its layout was committed. */
        void onEditSelection(int selectedId);
    }

    /**
     * Outline and light fill colors shared by inkFill and the badge ring in drawBadge.
     */
    private static final int ICON_INK = 0xFF_15_16_1C;
    private static final int ICON_WHITE = 0xFF_F7_F7_F2;

    /**
     * Fraction of the stick radius that reads as zero. For a finger at half the radius, k = (0.5 -
     * 0.06) / 0.94 ≈ 0.468, so output starts smoothly at the edge of the dead zone instead of
     * jumping.
     */
    private static final float STICK_DEADZONE = 0.06f;
    private static final long TRIGGER_RAMP_MS = 70;  // trigger reaches full by 70ms
    /**
     * Applies only to ids accepted by isPlainButton; releaseControl defers their release through a
     * posted mLateRelease runnable.
     */
    private static final long MIN_PRESS_MS = 60;     // minimum reported press for a plain button

    // D-pad: per-sector hysteresis so the active direction does not flicker
    // on slides over the diagonals. ENGAGE is a fraction of the radius,
    // HYST = degrees of hysteresis past a sector boundary.
    private static final float DPAD_ENGAGE = 0.35f;
    /**
     * With the previous direction RIGHT and the finger at 24°, the boundary is 22.5° and the
     * difference of 1.5° is under 4°, so RIGHT is kept; at 27° the difference is 4.5° and the
     * sector switches to RIGHT|DOWN.
     */
    private static final float DPAD_HYST_DEG = 4f;

    // Pressed-button feedback: scale bounce with an ease-out curve.
    private static final float PRESS_SCALE = 0.94f;
    /**
     * Length of the press and release ease in stepEases; the tick keeps running until this much
     * time has passed since the last change.
     */
    private static final long PRESS_ANIM_MS = 90;

    // Skill combos: trigger(s) first, face button after a delay, minimum face hold,
    // then the triggers are released after a short tail.
    private static final long COMBO_MIN_HOLD_MS = 90;
    /**
     * Worked sequence: the trigger goes down at 0 ms and the face button at 80 ms. If the finger
     * lifts at 100 ms, the face has been held 20 ms, so its release waits 70 ms (at 170 ms) and
     * the triggers follow 60 ms later (at 230 ms).
     */
    private static final long COMBO_FACE_DELAY_MS = 80;
    private static final long COMBO_TRIGGER_TAIL_MS = 60;

    /**
     * Same ids that isSkill accepts; the constructor builds one set of combo runnables for each.
     */
    private static final int[] SKILL_IDS = {15, 16, 17, 18, 21, 22, 23};

    /**
     * Directions last sent to the bridge, as DP_* bits; setDpadMask diffs new masks against it so
     * each direction is sent only on change.
     */
    private int mDpadMask;
    /**
     * True while an edit drag or pinch has moved the selection without writing PadSettings;
     * mPendDx/mPendDy hold its offset as fractions of the view size.
     */
    private boolean mPending;
    private float mPendDx, mPendDy;
    /**
     * Posted again after every camera move, so it only fires once the camera finger has been still
     * for CAM_STOP_MS.
     */
    private final Runnable mCamStop = this::cameraZero;
    /**
     * Run when the settings control (id 13) is released while the finger is still over it.
     */
    private Runnable mMenuOpener;

    /**
     * Replaced by a fresh PadSettings.get() in onSettingsChanged and when the edge tab unhides the
     * pad.
     */
    private PadSettings mSettings;
    private final PadTheme mTheme = new PadTheme();
    // Pointer ids are small and sparse, so a keyed array keeps touch dispatch
    // allocation-free while still tracking multiple simultaneous fingers.
    private final SparsePointerArray mPointers = new SparsePointerArray(8);
    /**
     * Stack of up to 10 recycled Pointer objects: obtainPointer pops from it, recyclePointer
     * pushes and lets extras go once it is full.
     */
    private final Pointer[] mPool = new Pointer[10];
    private int mPoolSize;
    /**
     * Indexed by control id (rebuild stores adjusted(i) at index i); a null entry is a control
     * that is neither drawn nor hit.
     */
    private PadGeometry.Control[] mControls = new PadGeometry.Control[0];
    // Default layout; rebuild() derives mControls from it plus the PadSettings
    // delta (dx/dy/size/visibility) of each control.
    private PadGeometry.Control[] mBase = new PadGeometry.Control[0];
    /**
     * Edge tab built by PadGeometry.buildTab; it is drawn and hit-tested only while mHidden is
     * set.
     */
    private PadGeometry.Control mTab;
    /**
     * Mirrors PadSettings.hidden(); while set, onDraw shows only the tab and onPointerDown ignores
     * everything but the tab.
     */
    private boolean mHidden;
    // Editor state.
    private boolean mEditMode;
    private EditListener mEditListener;
    private int mEditSel = -1;       // id of the selected control
    private int mEditPid = -1;       // pointer that is dragging the selection right now
    private float mGrabDx, mGrabDy;  // finger-center delta at drag grab
    private float mPinchStart = -1;  // distance between 2 fingers when the pinch began (-1 = none)
    private float mPinchScale = 1f;  // selection scale when the pinch began
    // Live layout of the selection (drag/pinch): kept in memory until the gesture is
    // complete, then committed to PadSettings in a single write.
    private float mPendS = 1f;

    /**
     * Camera touch: finger deltas are mapped to the right stick, scaled by the
     * camera sensitivity; the stick returns to zero when the finger stops moving.
     */
    private static final float CAM_DP_PER_UNIT = 7f;      // dp per full-deflection tick at 1.0x
    private static final long CAM_STOP_MS = 70;           // no movement past this -> camera sends zero
    private int mCamPid = -1;                             // pointer currently moving the camera

    /**
     * Current stick values: left x, y at 0 and 1, right x, y at 2 and 3 (index side * 2); Y grows
     * downward as in Canvas.
     */
    private final float[] mStick = new float[4];
    /**
     * Pixel offset of each drawn stick cap from the stick center, 0 = left, 1 = right; kept
     * separate from mStick so the art moves less than the finger.
     */
    private final float[] mCapX = new float[2], mCapY = new float[2];
    /**
     * Last value sent for trigger 0 and trigger 1, in 0..1; also drives the ring drawn on pills 9
     * and 10.
     */
    private final float[] mTrigger = new float[2];
    /**
     * Uptime at which a trigger pill press began, 0 while no finger holds that pill; stepTriggers
     * ramps from it.
     */
    private final long[] mTriggerAt = new long[2];
    /**
     * Number of combos currently holding each trigger down; a trigger only drops to zero when this
     * count returns to 0 and no pill press is active.
     */
    private final int[] mComboTrig = new int[2];
    /**
     * Finger-down state per control id, used for drawing and press eases; mDownSent records
     * whether the press was actually sent to the bridge.
     */
    private final boolean[] mPressed = new boolean[24];
    private final boolean[] mDownSent = new boolean[24];
    /**
     * Per skill id: whether the combo holds its triggers, whether its face button is down, and
     * when that face press started.
     */
    private final boolean[] mComboTrigHeld = new boolean[24];
    private final boolean[] mComboFace = new boolean[24];
    private final long[] mComboFaceAt = new long[24];
    /**
     * Time of the last press or release of each control; 0 means never touched, which stepEases
     * skips.
     */
    private final long[] mPressAt = new long[24];
    private final float[] mEase = new float[24]; // 0=up .. 1=pressed
    /**
     * Set once an art load returns null so artFor stops retrying for that control.
     */
    private final boolean[] mArtMissing = new boolean[24];
    private final int[] mInset = new int[4]; // l,t,r,b
    /**
     * D-pad direction bits, combined for diagonals (for example DP_RIGHT | DP_DOWN).
     */
    private static final int DP_UP = 1, DP_DOWN = 2, DP_LEFT = 4, DP_RIGHT = 8;
    /**
     * Guards startTick so only one mTick is queued at a time; cleared by tickAnimations when
     * nothing is still moving.
     */
    private boolean mTicking;

    private final Runnable mTick = new Runnable() {
        @Override public void run() { tickAnimations(); }
    };

    // =========================================================================

    private void cameraZero() {
        // Runs from mCamStop after the camera finger pauses, and from cameraStop; clears both the
        // drawn and the sent right stick.
        mStick[2] = 0f; mStick[3] = 0f;
        PadInputBridge.setStick(PadInputBridge.STICK_RIGHT, 0f, 0f);
    }

    /**
     * Each sample's finger delta becomes a right-stick value for that moment, not an accumulated
     * position. With density 3 and sensitivity 1, unit = 21 px: a 10.5 px step gives 0.5, and a 42
     * px step clamps to 1. Higher sensitivity shrinks the unit; max(0.01, ...) keeps a zero
     * setting from dividing by zero.
     */
    private void cameraMove(float dx, float dy) {
        float unit = CAM_DP_PER_UNIT * getResources().getDisplayMetrics().density
                / Math.max(0.01f, mSettings.cameraSens());
        float mx = Math.max(-1f, Math.min(1f, dx / unit));
        float my = Math.max(-1f, Math.min(1f, dy / unit));
        mStick[2] = mx; mStick[3] = my;
        PadInputBridge.setStick(PadInputBridge.STICK_RIGHT, mx, my);
        // Rescheduling on every move means the stick only returns to zero CAM_STOP_MS after the
        // last movement.
        removeCallbacks(mCamStop);
        postDelayed(mCamStop, CAM_STOP_MS);
    }

    private void cameraStop() {
        // Clears the camera owner so the next untargeted touch can take over the camera.
        mCamPid = -1;
        removeCallbacks(mCamStop);
        cameraZero();
    }

    public VirtualPadView(Context c) {
        // The runnables are built once per skill so later removeCallbacks calls match the same
        // instances. The release step chains the tail, giving face up, then triggers up
        // COMBO_TRIGGER_TAIL_MS later. The arrays are declared further down, but field
        // initializers run before this body, so they already exist.
        super(c);
        for (int id : SKILL_IDS) {
            mComboPress[id] = () -> comboFaceDown(id);
            mComboRelease[id] = () -> {
                comboFaceUp(id);
                postDelayed(mComboTail[id], COMBO_TRIGGER_TAIL_MS);
            };
            mComboTail[id] = () -> comboTriggersUp(id);
        }
        mSettings = PadSettings.get(c);
        mHidden = mSettings.hidden();
        setFocusable(false);
        // Clickable so the view keeps receiving touch streams; performClick returns true and does
        // nothing else.
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override public boolean performClick() { return true; }

    @Override protected void onAttachedToWindow() {
        // Cutout insets need the window, so they are read again on attach as well as on each size
        // change.
        super.onAttachedToWindow();
        readInsets();
        rebuild();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        readInsets();
        rebuild();
    }

    private void readInsets() {
        // Insets reset to zero first, so a view without cutout data lays out edge to edge.
        mInset[0] = mInset[1] = mInset[2] = mInset[3] = 0;
        // getRootWindowInsets() is null until the window is attached.
        WindowInsets wi = getRootWindowInsets();
        DisplayCutout cut = wi == null ? null
                : wi.getDisplayCutout();
        if (cut != null) {
            mInset[0] = cut.getSafeInsetLeft();
            mInset[1] = cut.getSafeInsetTop();
            mInset[2] = cut.getSafeInsetRight();
            mInset[3] = cut.getSafeInsetBottom();
        }
    }

    private void rebuild() {
        // Does nothing until the view has a size; onSizeChanged calls it again once it does.
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // Held inputs are released before the controls are replaced, because pointers refer to
        // controls by id and the geometry behind those ids is about to change.
        releaseAll();
        // Default geometry for the current size, insets and global scale; per-control deltas are
        // applied on top by adjusted().
        mBase = PadGeometry.build(w, h, mInset[0], mInset[1], mInset[2], mInset[3],
                mSettings.scale());
        mControls = new PadGeometry.Control[mBase.length];
        for (int i = 0; i < mBase.length; i++) mControls[i] = adjusted(i);
        mTab = PadGeometry.buildTab(w, h, mInset[0], mInset[1], mInset[2], mInset[3],
                mSettings.scale());
        invalidate();
    }

    /** Control with its editor delta applied (dx/dy/size); null when it is not in play. */
    private PadGeometry.Control adjusted(int id) {
        PadGeometry.Control base = mBase[id];
        // Off controls stay in play in edit mode so they can still be selected and switched back
        // on.
        if (base == null || (mSettings.controlOff(id) && !mEditMode)) return null; // out of play
        // Right stick is replaced by free camera touch, so it is neither drawn nor hit.
        if (id == 1 && mSettings.cameraTouch()) return null;
        // Delta is stored as fractions of the view width and height plus a size factor, the same
        // units commitPending writes.
        return PadGeometry.adjust(base, getWidth(), getHeight(),
                mSettings.controlDx(id), mSettings.controlDy(id), mSettings.controlScale(id));
    }

    public void setMenuOpener(Runnable opener) {
        // Called by openSettingsDialog; while null, releasing the settings control opens nothing.
        mMenuOpener = opener;
    }

    // === Floating-button edit mode ===

    public boolean isEditMode() {
        return mEditMode;
    }

    /**
     * Turns the layout editor on or off. In edit mode touches send no input:
     * drag a control to move it, pinch to resize it. The listener hears about
     * selection changes. Leaving the mode commits the pending gesture and exports
     * the settings.
     */
    public void setEditMode(boolean on, EditListener listener) {
        if (mEditMode && !on) {
            // Complete the gesture BEFORE exporting so the export has the final layout.
            commitPending();
            PadSettings.exportar(getContext());
        }
        // Existing presses are released, since edit touches send no input and game touches must
        // not see a half-finished edit gesture.
        releaseAll(); // leave no button stuck when switching mode
        mEditMode = on;
        mEditListener = on ? listener : null;
        // The listener is not told about this reset; it only hears later selection changes and
        // commits.
        mEditSel = -1;
        mEditPid = -1;
        mPinchStart = -1;
        if (on && mHidden) {
            // A hidden pad cannot be edited: show it.
            mSettings.setHidden(false);
            mHidden = false;
        }
        // Rebuilding is required because adjusted() keeps off controls only while in edit mode, so
        // the set of live controls changes with the mode.
        rebuild();
        invalidate();
    }

    /** id of the selected control (-1 = none). */
    public int editSelection() {
        return mEditSel;
    }

    /** Scale of the SELECTED control (or the global scale without selection) for the slider. */
    public float editScale() {
        // Gives the slider the value it should currently show, per control or global.
        return mEditSel >= 0 ? mSettings.controlScale(mEditSel) : mSettings.scale();
    }

    /** Show/hide of the selected control. */
    public boolean editOff() {
        // No selection reads as "not off".
        return mEditSel >= 0 && mSettings.controlOff(mEditSel);
    }

    /** Scale slider: applied to the selected control (or the global one). */
    public void setEditScale(float s) {
        // A value within 0.001 of the current one causes no settings write and no rebuild.
        if (Math.abs(s - editScale()) < 0.001f) return;
        if (mEditSel < 0) { // without a selection it is the global scale
            mSettings.setScale(s);
            rebuild(); // global scale recalculates the whole layout
            return;
        }
        // Keeps the stored position and writes only the new scale, then recomputes just the
        // selected control.
        mSettings.setControlLayout(mEditSel, mSettings.controlDx(mEditSel),
                mSettings.controlDy(mEditSel), s);
        mControls[mEditSel] = adjusted(mEditSel);
        invalidate();
    }

    /** Show/hide switch: an “off” control does not exist for touch but stays editable. */
    public void setEditOff(boolean off) {
        if (mEditSel < 0) return;
        // No control rebuild is needed: in edit mode off controls stay in mControls, and onDraw
        // reads controlOff each frame to fade them.
        mSettings.setControlOff(mEditSel, off);
        invalidate();
    }

    /** Global pad opacity. */
    public float padOpacity() {
        return mSettings.opacity();
    }

    public void setPadOpacity(float v) {
        mSettings.setOpacity(v);
        invalidate();
    }

    /** ± steppers: multiply the scale of the selected control. */
    public void scaleSelected(float factor) {
        if (mEditSel < 0) return;
        // Multiplies the stored scale, so factor 1.1 on a scale of 1.0 gives 1.1, and applying it
        // again gives 1.21.
        mSettings.setControlLayout(mEditSel, mSettings.controlDx(mEditSel),
                mSettings.controlDy(mEditSel), mSettings.controlScale(mEditSel) * factor);
        mControls[mEditSel] = adjusted(mEditSel);
        invalidate();
    }

    /** "Reset selected": position and scale of the selected control back to defaults. */
    public void resetSelected() {
        if (mEditSel < 0) return;
        // Zero offset and scale 1 make adjusted() return the default geometry for that control.
        mSettings.setControlLayout(mEditSel, 0f, 0f, 1f);
        mControls[mEditSel] = adjusted(mEditSel);
        invalidate();
    }

    /** "Reset all": reset the layout of every control plus default global scale and opacity. */
    public void resetAllLayout() {
        // Clears every per-control delta and restores the global defaults; the full rebuild is
        // needed because the global scale changes every base control.
        mSettings.resetLayout();
        mSettings.setScale(PadSettings.DEFAULT_SCALE);
        mSettings.setOpacity(PadSettings.DEFAULT_OPACITY);
        rebuild(); // full layout recalculation
    }

    private void selectForEdit(int id) {
        // The listener is called only when the selection actually changes.
        if (mEditSel == id) return;
        mEditSel = id;
        if (mEditListener != null) mEditListener.onEditSelection(id);
    }

    /** Editor: touch = select (closest control) + drag; 2 fingers = pinch scale. */
    private boolean onEditTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Picks the control whose center is nearest to the finger among those whose reach
                // circle contains it; touching empty space selects -1.
                float x = ev.getX();
                float y = ev.getY();
                int best = -1;
                float bestD = Float.MAX_VALUE;
                for (PadGeometry.Control c : mControls) {
                    if (c == null) continue;
                    // Reach is the largest of hit radius, pill half width and radius, so a pill 80
                    // px wide (halfW 40) with radius 20 is selectable up to 40 px from its center.
                    float rr = Math.max(c.hitRadius, Math.max(c.halfW, c.radius));
                    float d = PadGeometry.dist2(x, y, c.cx, c.cy);
                    if (d <= rr * rr && d < bestD) {
                        best = c.id;
                        bestD = d;
                    }
                }
                selectForEdit(best);
                if (best >= 0) {
                    // Only the first finger of the gesture drags; later fingers only pinch.
                    mEditPid = ev.getPointerId(0);
                    // Grab offset = finger relative to the control center: drag without jumps.
                    mGrabDx = mControls[best].cx - x;
                    mGrabDy = mControls[best].cy - y;
                    // Haptic only when something was grabbed.
                    performHaptic();
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch starts only with a selection and exactly two fingers down; the current
                // distance and stored scale are its baseline.
                if (mEditSel >= 0 && ev.getPointerCount() == 2) {
                    mPinchStart = pinchDistance(ev);
                    mPinchScale = mSettings.controlScale(mEditSel);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                int id = mEditSel;
                // Moves with nothing selected, or with a control that has no base geometry, are
                // consumed without effect.
                if (id < 0) return true;
                PadGeometry.Control b = mBase[id];
                if (b == null) return true;
                float scale = mSettings.controlScale(id);
                if (mPinchStart > 0f && ev.getPointerCount() >= 2) {
                    // Scale follows the distance ratio: a pinch that starts at 200 px with scale
                    // 1.0 and spreads to 300 px gives 1.5, later clamped to 0.5..2.
                    scale = mPinchScale * pinchDistance(ev) / mPinchStart;
                }
                // A drag not yet written stays the position when a pinch follows it.
                float fx = mPending ? mPendDx : mSettings.controlDx(id);
                float fy = mPending ? mPendDy : mSettings.controlDy(id);
                // -1 once the dragging finger has lifted, which leaves the position at its last
                // value.
                int idx = ev.findPointerIndex(mEditPid);
                // While pinching, the position stays at its last delta and only the size follows
                // the fingers.
                if (idx >= 0 && mPinchStart <= 0f) {
                    // Offset of the finger-driven center from the default center, as a
                    // fraction of the view size.
                    fx = (ev.getX(idx) + mGrabDx - b.cx) / getWidth();
                    fy = (ev.getY(idx) + mGrabDy - b.cy) / getHeight();
                }
                // mControls is updated directly so the next draw shows the control where the
                // finger is.
                mControls[id] = PadGeometry.adjust(b, getWidth(), getHeight(), fx, fy,
                        Math.max(0.5f, Math.min(2f, scale)));
                // Live layout in memory; PadSettings is only written when the gesture
                // completes, not on every event.
                mPendDx = fx;
                mPendDy = fy;
                mPendS = Math.max(0.5f, Math.min(2f, scale));
                mPending = true;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the finger being lifted, so up to 2 means at most one
                // finger remains: the pinch ends and its result is written once.
                if (ev.getPointerCount() <= 2) {
                    commitPending(); // pinch complete: one write
                    mPinchStart = -1; // keeps dragging with 1
                }
                // Lifting the dragging finger stops position updates; a finger left on the screen
                // can still pinch but cannot drag.
                if (ev.getPointerId(ev.getActionIndex()) == mEditPid) mEditPid = -1;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Final write of whatever the gesture left; a gesture that moved nothing writes
                // nothing because mPending stays false.
                commitPending(); // drag complete: one write of the final layout
                mEditPid = -1;
                mPinchStart = -1;
                return true;
            default:
                return true; // consume everything so nothing reaches the game
        }
    }

    /** Commits the selection's live layout in one write and notifies the listener. */
    private void commitPending() {
        // Nothing is written unless a move happened and a control is selected.
        if (mPending && mEditSel >= 0) {
            // Commit the geometry actually shown, derived from the live control,
            // rather than the last stored delta.
            PadGeometry.Control base = mBase[mEditSel];
            PadGeometry.Control live = mControls[mEditSel];
            float cdx = mPendDx, cdy = mPendDy;
            if (base != null && live != null) {
                // Offsets are measured between the live and base centers in fractions of the view
                // size, the same units adjusted() passes to PadGeometry.adjust.
                cdx = (live.cx - base.cx) / getWidth();
                cdy = (live.cy - base.cy) / getHeight();
            }
            mSettings.setControlLayout(mEditSel, cdx, cdy, mPendS);
            // The listener is called even though the selection did not change, so it can treat the
            // call as "layout committed".
            if (mEditListener != null) mEditListener.onEditSelection(mEditSel);
        }
        // Always cleared, so a stale live offset never seeds the next drag of another control.
        mPending = false;
    }

    private static float pinchDistance(MotionEvent ev) {
        float dx = ev.getX(0) - ev.getX(1);
        float dy = ev.getY(0) - ev.getY(1);
        // Floor of 1 px keeps the ratio in ACTION_MOVE finite when the two fingers touch.
        return Math.max(1f, (float) Math.sqrt(dx * dx + dy * dy));
    }

    /** Reloads the settings and rebuilds the geometry. */
    public void onSettingsChanged() {
        mSettings = PadSettings.get(getContext());
        // mHidden is taken from the reloaded settings before rebuilding, so a hide set elsewhere
        // applies at once.
        mHidden = mSettings.hidden();
        rebuild();
    }

    /** Releases every held input when the host pauses. */
    public void onHostPause() {
        // Releases every held input and pending combo so nothing stays pressed while the host is
        // away.
        releaseAll();
        invalidate();
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        // In edit mode every touch goes to the editor and nothing reaches the game.
        if (mEditMode) return onEditTouch(ev);
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Only the finger that went down is handled; other fingers already have their
                // Pointer entry.
                int idx = ev.getActionIndex();
                return onPointerDown(ev.getPointerId(idx), ev.getX(idx), ev.getY(idx));
            }
            case MotionEvent.ACTION_MOVE: {
                int n = ev.getPointerCount();
                // MOVE reports every active finger, so each one is checked against its stored
                // position and only changed ones do work.
                for (int i = 0; i < n; i++) {
                    int pid = ev.getPointerId(i);
                    Pointer p = mPointers.get(pid);
                    if (p == null) continue;
                    if (p.camera) {
                        // Delta since the previous sample.
                        float nx = ev.getX(i), ny = ev.getY(i);
                        // Camera input is relative: the delta from the last sample is sent and the
                        // stored position advances, so the next delta starts from here.
                        if (nx != p.x || ny != p.y) {
                            cameraMove(nx - p.x, ny - p.y);
                            p.x = nx; p.y = ny;
                        }
                        continue;
                    }
                    // Fingers that hit no control and did not get the camera are tracked only so
                    // their UP is matched.
                    if (p.control < 0) continue;
                    float x = ev.getX(i);
                    float y = ev.getY(i);
                    if (x != p.x || y != p.y) {
                        p.x = x;
                        p.y = y;
                        // Re-running updateControl on every move lets sticks and the d-pad follow
                        // the finger; buttons ignore repeats through mDownSent.
                        updateControl(p);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int idx = ev.getActionIndex();
                // Only the lifted finger is released; other fingers keep their controls.
                releasePointer(ev.getPointerId(idx));
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // CANCEL releases every control, pointer and stick at once.
                releaseAll();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean onPointerDown(int pid, float x, float y) {
        // While hidden every touch is consumed; only a touch on the tab shows the pad again.
        if (mHidden) {
            // While hidden only the edge tab reacts: it brings the controls back.
            if (mTab != null && PadGeometry.hitContains(mTab, x, y)) {
                mSettings.setHidden(false);
                // Settings are reloaded after the write so mSettings holds the new hidden flag.
                mSettings = PadSettings.get(getContext());
                mHidden = false;
                rebuild();
                performHaptic();
            }
            return true;
        }
        int hit = hitTest(x, y);
        // Read before put() replaces the mapping, so an entry left by a pointer id reused without
        // its UP can still be cleaned up.
        Pointer lifted = mPointers.get(pid);
        Pointer p = obtainPointer();
        p.control = hit;
        // The camera goes to a finger only when it hits no control, camera touch is on and no
        // other finger already holds the camera, so at most one finger drives it.
        p.camera = hit < 0 && mSettings.cameraTouch() && mCamPid < 0;
        p.x = x; p.y = y;
        mPointers.put(pid, p);
        if (lifted != null) {
            // A pointer id reused without its UP: drop the old entry.
            if (lifted.camera && mCamPid == pid) cameraStop();
            recyclePointer(lifted);
        }
        if (p.camera) mCamPid = pid;
        if (hit >= 0) {
            // A pending late release from a quick earlier tap is cancelled; mDownSent is still set
            // from that tap, so the press continues without being sent again.
            if (mLateRelease[hit] != null) removeCallbacks(mLateRelease[hit]);
            mPressed[hit] = true;
            // Restarts the press ease and the MIN_PRESS_MS clock for this control.
            mPressAt[hit] = SystemClock.uptimeMillis();
            performHaptic();
            updateControl(p);
            // Starts the frame tick that drives the press ease and any trigger ramp.
            startTick();
        }
        return true;
    }

    private Pointer obtainPointer() {
        // Reuses a pooled Pointer when one exists, otherwise allocates.
        if (mPoolSize > 0) return mPool[--mPoolSize];
        return new Pointer();
    }

    private void recyclePointer(Pointer p) {
        // Once the pool holds 10 entries, further pointers are dropped for the garbage collector.
        if (mPoolSize < mPool.length) mPool[mPoolSize++] = p;
    }

    private int hitTest(float x, float y) {
        // PadGeometry.hitResolve chooses the control under the point; a negative result means
        // none.
        return PadGeometry.hitResolve(mControls, x, y);
    }

    private void updateControl(Pointer p) {
        // p.control was a valid hit when the pointer went down, and mControls is indexed by that
        // id.
        PadGeometry.Control c = mControls[p.control];
        // Control types: 0 stick, 1 d-pad, 2 button, 3 pill.
        switch (c.type) {
            case 0:
                updateStick(p.control, c, p.x, p.y);
                break;
            case 1:
                updateDpad(c, p.x, p.y);
                break;
            case 2:
                // Skill buttons run a combo; other buttons send their mapped button once, and
                // repeated calls from MOVE do nothing until release.
                if (isSkill(p.control)) startCombo(p.control); else pressButtonOnce(p.control);
                break;
            case 3:
                updatePill(p.control, c);
                break;
        }
        invalidate();
    }

    private void updateStick(int id, PadGeometry.Control c, float x, float y) {
        // Offset from the stick center in view pixels; Y positive is down.
        float dx = x - c.cx;
        float dy = y - c.cy;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        float r = c.radius;
        float nx = 0f, ny = 0f;
        // A finger exactly on the center yields zero and avoids dividing by d.
        if (d > 1e-4f) {
            float k = Math.min(1f, d / r);
            // rescale [deadzone..1] -> [0..1] to keep smooth motion past the dead zone
            k = Math.max(0f, (k - STICK_DEADZONE) / (1f - STICK_DEADZONE));
            // Example with r = 100 and the finger 50 px right: k = 0.5 → 0.468, so nx = 0.468 and
            // ny = 0. At 150 px right k clamps to 1 and nx = 1.
            nx = (dx / d) * k;
            ny = (dy / d) * k;
        }
        // 0 = left stick, 1 = right stick. Canvas Y grows downward.
        int side = id == 0 ? 0 : 1;
        mStick[side * 2] = nx;
        mStick[side * 2 + 1] = ny;
        // The cap is drawn at 42% of the distance, capped at the radius: 50 px gives 21 px, and
        // 150 px stops at 42 px.
        mCapX[side] = (dx / Math.max(1f, d)) * Math.min(d, r) * 0.42f;
        mCapY[side] = (dy / Math.max(1f, d)) * Math.min(d, r) * 0.42f;
        PadInputBridge.setStick(side, nx, ny);
    }

    private void updateDpad(PadGeometry.Control c, float x, float y) {
        float dx = x - c.cx;
        float dy = y - c.cy;
        int mask = 0;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // Within 35% of the radius no direction is active, so a finger resting near the center
        // releases all directions; with r = 100 that is 35 px.
        float engage = c.radius * DPAD_ENGAGE;
        if (d >= engage) {
            // atan2 with Y down gives clockwise degrees in -180..180: 0 right, 90 down, -90 up,
            // matching sectorCenter.
            double a = Math.toDegrees(Math.atan2(dy, dx));
            mask = sectorMask(a);
            // Hysteresis: pointer slides over the diagonals must not flicker
            // directions. If it stays within HYST of the boundary with the
            // previous sector, keep the previous direction.
            if (mask != mDpadMask && mDpadMask != 0) {
                float boundary = boundaryBetween(mDpadMask, mask);
                if (!Float.isNaN(boundary) && Math.abs(angleDiff(a, boundary)) < DPAD_HYST_DEG) {
                    mask = mDpadMask;
                }
            }
        }
        setDpadMask(mask);
    }

    private static float boundaryBetween(int maskA, int maskB) {
        // bisector of the two adjacent sector centers (vector sum of units)
        double ca = sectorCenter(maskA), cb = sectorCenter(maskB);
        if (Double.isNaN(ca) || Double.isNaN(cb)) return Float.NaN;
        double ax = Math.cos(Math.toRadians(ca)), ay = Math.sin(Math.toRadians(ca));
        double bx = Math.cos(Math.toRadians(cb)), by = Math.sin(Math.toRadians(cb));
        return (float) Math.toDegrees(Math.atan2(ay + by, ax + bx));
    }

    private void setDpadMask(int mask) {
        // A repeated mask sends nothing and gives no haptic.
        if (mask == mDpadMask) return;
        // Diagonals press and release each axis separately: RIGHT to RIGHT|DOWN only sends DOWN
        // pressed and keeps RIGHT down.
        int newly = mask & ~mDpadMask;   // recently lit directions
        int gone = mDpadMask & ~mask;    // recently released directions
        mDpadMask = mask;
        // D-pad buttons: 11 up, 12 down, 13 left, 14 right.
        if ((newly & DP_UP) != 0) PadInputBridge.setButton(PadInputBridge.BTN_DPAD_UP, true);
        if ((newly & DP_DOWN) != 0) PadInputBridge.setButton(PadInputBridge.BTN_DPAD_DOWN, true);
        if ((newly & DP_LEFT) != 0) PadInputBridge.setButton(PadInputBridge.BTN_DPAD_LEFT, true);
        if ((newly & DP_RIGHT) != 0) PadInputBridge.setButton(PadInputBridge.BTN_DPAD_RIGHT, true);
        if ((gone & DP_UP) != 0) PadInputBridge.setButton(PadInputBridge.BTN_DPAD_UP, false);
        if ((gone & DP_DOWN) != 0) PadInputBridge.setButton(PadInputBridge.BTN_DPAD_DOWN, false);
        if ((gone & DP_LEFT) != 0) PadInputBridge.setButton(PadInputBridge.BTN_DPAD_LEFT, false);
        if ((gone & DP_RIGHT) != 0) PadInputBridge.setButton(PadInputBridge.BTN_DPAD_RIGHT, false);
        // Haptic only for newly lit directions.
        if (newly != 0) performHaptic();
    }

    private static float angleDiff(double a, double b) {
        // Wraps the difference into [-180, 180): a = 170 and b = -170 give 340, which becomes -20.
        float d = (float) (a - b);
        while (d >= 180f) d -= 360f;
        while (d < -180f) d += 360f;
        return d;
    }

    private static double sectorCenter(int mask) {
        // Center angle of each 45° sector in the same clockwise screen degrees that updateDpad
        // computes.
        switch (mask) {
            case DP_RIGHT: return 0;
            case DP_RIGHT | DP_DOWN: return 45;
            case DP_DOWN: return 90;
            case DP_LEFT | DP_DOWN: return 135;
            case DP_LEFT: return 180;
            case DP_LEFT | DP_UP: return -135;
            case DP_UP: return -90;
            case DP_RIGHT | DP_UP: return -45;
            default: return Double.NaN;
        }
    }

    private static int sectorMask(double a) {
        // Eight 45° sectors centered on the sectorCenter angles; a boundary angle goes to the
        // sector below it, so 22.5° is RIGHT and 180° is LEFT.
        if (a > -22.5 && a <= 22.5) return DP_RIGHT;
        if (a > 22.5 && a <= 67.5) return DP_RIGHT | DP_DOWN;
        if (a > 67.5 && a <= 112.5) return DP_DOWN;
        if (a > 112.5 && a <= 157.5) return DP_LEFT | DP_DOWN;
        if (a > 157.5 || a <= -157.5) return DP_LEFT;
        if (a > -157.5 && a <= -112.5) return DP_LEFT | DP_UP;
        if (a > -112.5 && a <= -67.5) return DP_UP;
        // Remaining range (-67.5, -22.5] is up-right.
        return DP_RIGHT | DP_UP;
    }

    private void updatePill(int id, PadGeometry.Control c) {
        // Pills 7 and 8 send the shoulder buttons, 9 and 10 start trigger ramps 0 and 1; any other
        // pill id sends nothing here.
        if (id == 7) {
            pressButtonOnce(id, PadInputBridge.BTN_LB);
        } else if (id == 8) {
            pressButtonOnce(id, PadInputBridge.BTN_RB);
        } else if (id == 9) {
            startTrigger(0);
        } else if (id == 10) {
            startTrigger(1);
        }
    }

    private void pressButtonOnce(int id) {
        int btn;
        // Ids without a mapping, such as the settings control 13, return without sending anything
        // or setting mDownSent.
        switch (id) {
            case 3: btn = PadInputBridge.BTN_A; break;
            case 4: btn = PadInputBridge.BTN_B; break;
            case 5: btn = PadInputBridge.BTN_X; break;
            case 6: btn = PadInputBridge.BTN_Y; break;
            case 11: btn = PadInputBridge.BTN_BACK; break;
            case 12: btn = PadInputBridge.BTN_START; break;
            case 19: btn = PadInputBridge.BTN_RB; break;
            case 20: btn = PadInputBridge.BTN_LB; break;
            default: return;
        }
        pressButtonOnce(id, btn);
    }

    private void pressButtonOnce(int id, int btn) {
        // Guard against the repeated calls from ACTION_MOVE; releaseControl clears it.
        if (mDownSent[id]) return;
        mDownSent[id] = true;
        PadInputBridge.setButton(btn, true);
        performHaptic();
    }

    private void startTrigger(int index) {
        // Only the first press time is kept, so moves over the pill do not restart the ramp;
        // stopTrigger resets it to 0.
        if (mTriggerAt[index] == 0L) mTriggerAt[index] = SystemClock.uptimeMillis();
    }

    private void startCombo(int id) {
        // A skill that is already down is not restarted; a leftover combo of
        // this skill is finished before starting again.
        if (mDownSent[id]) return;
        if (mComboFace[id] || mComboTrigHeld[id]) finishCombo(id);
        mDownSent[id] = true;
        mComboTrigHeld[id] = true;
        // Ultimate ids hold both triggers, other skills only trigger 1; the face press follows
        // COMBO_FACE_DELAY_MS later through mComboPress.
        comboTrigger(1, true);
        if (isUltimate(id)) comboTrigger(0, true);
        postDelayed(mComboPress[id], COMBO_FACE_DELAY_MS);
        performHaptic();
    }

    private void endCombo(int id, boolean immediate) {
        // Cancels a face press that has not fired yet; the face is handled directly below instead.
        removeCallbacks(mComboPress[id]);
        // The immediate path, used by releaseAll, drops face and triggers at once with no hold or
        // tail.
        if (immediate) { finishCombo(id); return; }
        long wait = COMBO_MIN_HOLD_MS;
        if (!mComboFace[id]) {
            // Nothing is left to release when neither the face nor the triggers are held.
            if (!mComboTrigHeld[id]) return;
            // Released before the delayed face press: press now and hold the full minimum.
            comboFaceDown(id);
        } else {
            // Example: face down for 30 ms gives wait = 90 - 30 = 60 ms; face down for 200 ms
            // gives 0.
            long faceHeld = SystemClock.uptimeMillis() - mComboFaceAt[id];
            wait = Math.max(0L, COMBO_MIN_HOLD_MS - faceHeld);
        }
        postDelayed(mComboRelease[id], wait);
    }

    private void finishCombo(int id) {
        // Cancels every pending step of this skill's combo so none fires after the finish.
        removeCallbacks(mComboPress[id]);
        removeCallbacks(mComboRelease[id]);
        removeCallbacks(mComboTail[id]);
        comboFaceUp(id);
        comboTriggersUp(id);
    }

    private void comboFaceDown(int id) {
        // Guard so the delayed runnable and the early press in endCombo cannot send the face
        // button twice.
        if (mComboFace[id]) return;
        mComboFace[id] = true;
        mComboFaceAt[id] = SystemClock.uptimeMillis();
        PadInputBridge.setButton(comboFaceButton(id), true);
    }

    private void comboFaceUp(int id) {
        if (!mComboFace[id]) return;
        mComboFace[id] = false;
        int btn = comboFaceButton(id);
        // If the plain face control holds the same button, leave it pressed.
        if (!mDownSent[faceControlOf(btn)]) PadInputBridge.setButton(btn, false);
    }

    private void comboTriggersUp(int id) {
        // Guard so the tail runnable and finishCombo release the triggers only once.
        if (!mComboTrigHeld[id]) return;
        mComboTrigHeld[id] = false;
        comboTrigger(1, false);
        if (isUltimate(id)) comboTrigger(0, false);
    }

    private void comboTrigger(int trigger, boolean down) {
        if (down) {
            // Reference counted: the first holder pushes the trigger to 1, and later holders only
            // raise the count. With skill 15 and ultimate 21 both down, trigger 1 has a count of
            // 2, and releasing one leaves it pressed.
            if (mComboTrig[trigger]++ == 0 && mTrigger[trigger] != 1f) {
                mTrigger[trigger] = 1f;
                PadInputBridge.setTrigger(trigger, 1f);
            }
        } else if (mComboTrig[trigger] > 0
                && --mComboTrig[trigger] == 0 && mTriggerAt[trigger] == 0L) {
            mTrigger[trigger] = 0f;
            PadInputBridge.setTrigger(trigger, 0f);
        }
        invalidate();
    }

    private boolean stepTriggers() {
        long now = SystemClock.uptimeMillis();
        boolean running = false;
        for (int trigger = 0; trigger < 2; trigger++) {
            if (mTriggerAt[trigger] == 0L) continue;
            long held = now - mTriggerAt[trigger];
            // Linear ramp: 35 ms into a press gives 0.5, and 70 ms or more gives 1; a combo
            // holding the same trigger forces 1.
            float value = (held >= TRIGGER_RAMP_MS || mComboTrig[trigger] > 0) ? 1f
                    : held / (float) TRIGGER_RAMP_MS;
            if (value != mTrigger[trigger]) {
                mTrigger[trigger] = value;
                PadInputBridge.setTrigger(trigger, value);
            }
            // Returns true while any held trigger is still below full, which keeps the frame tick
            // alive.
            if (value < 1f) running = true;
        }
        return running;
    }

    /** Advances the press/release ease of every control; true while any is still moving. */
    private boolean stepEases() {
        long now = SystemClock.uptimeMillis();
        boolean running = false;
        for (int i = 0; i < mEase.length; i++) {
            // Controls never pressed are skipped; the rest run a PRESS_ANIM_MS ease.
            if (mPressAt[i] == 0L) continue;
            float t = (now - mPressAt[i]) / (float) PRESS_ANIM_MS;
            // Pressed controls ease toward 1 and released ones toward 0. At t = 0.5, a pressed
            // control has k = 0.5 and eased = 0.5 * 1.5 = 0.75.
            float k = mPressed[i] ? Math.min(1f, t) : Math.max(0f, 1f - t);
            float eased = k * (2f - k); // ease-out
            if (eased != mEase[i]) mEase[i] = eased;
            // Stays true until PRESS_ANIM_MS after the control's latest press or release.
            if (t < 1f) running = true;
        }
        return running;
    }

    private void tickAnimations() {
        // The non-short-circuit | makes both step methods run on every frame.
        boolean running = stepEases() | stepTriggers();
        invalidate();
        // Re-posts itself each frame while anything moves, otherwise clears mTicking so startTick
        // can queue it again.
        if (running) postOnAnimation(mTick);
        else mTicking = false;
    }

    private void startTick() {
        // Only one mTick is queued at a time.
        if (mTicking) return;
        mTicking = true;
        postOnAnimation(mTick);
    }

    private void releasePointer(int pid) {
        Pointer p = mPointers.get(pid);
        // An UP for an untracked pointer (for example one already cleared by releaseAll) is
        // ignored.
        if (p == null) return;
        mPointers.remove(pid);
        // Pointers that hit no control only need their camera role ended before recycling.
        if (p.control < 0) {
            if (p.camera) {
                p.camera = false;
                cameraStop();
            }
            recyclePointer(p);
            return;
        }
        // The settings control sends no input; its menu opens only if the finger is still over it
        // when lifted.
        if (p.control == 13) {
            // Settings button: opens the menu when released over it.
            mPressed[p.control] = false;
            mPressAt[p.control] = SystemClock.uptimeMillis();
            startTick();
            if (mControls[p.control] != null
                    && PadGeometry.hitContains(mControls[p.control], p.x, p.y)) {
                openSettingsDialog();
            }
            recyclePointer(p);
            return;
        }
        // Another finger still on the same control keeps it held.
        boolean shared = false;
        for (int i = 0; i < mPointers.size(); i++) {
            Pointer other = mPointers.get(mPointers.keyAt(i));
            if (other != null && other.control == p.control) {
                shared = true;
                break;
            }
        }
        if (!shared) releaseControl(p.control);
        recyclePointer(p);
    }

    /**
     * Per-control runnables indexed by id, filled only for skill ids in the constructor.
     */
    private final Runnable[] mComboPress = new Runnable[24];
    private final Runnable[] mComboRelease = new Runnable[24];
    private final Runnable[] mComboTail = new Runnable[24];
    /**
     * Created lazily for each id and reused, so removeCallbacks in onPointerDown and releaseAll
     * can cancel the exact instance that was posted.
     */
    private final Runnable[] mLateRelease = new Runnable[24];

    private void releaseControl(int id) {
        // Guards against the -1 "no control" id and out-of-range ids.
        if (id < 0 || id >= mPressed.length) return;
        if (!mReleasingAll && isPlainButton(id) && mDownSent[id]) {
            // A very short tap is held until MIN_PRESS_MS so the press is not lost;
            // a new press cancels the delayed release and releaseAll() stays immediate.
            long held = SystemClock.uptimeMillis() - mPressAt[id];
            if (held < MIN_PRESS_MS) {
                if (mLateRelease[id] == null)
                    mLateRelease[id] = () -> releaseControl(id);
                removeCallbacks(mLateRelease[id]);
                postDelayed(mLateRelease[id], MIN_PRESS_MS - held);
                return;
            }
        }
        if (id == 13) {
            // The settings button sends no input: only its animation is released.
            mPressed[id] = false;
            mPressAt[id] = SystemClock.uptimeMillis();
            startTick();
            return;
        }
        // A control neither pressed nor sent has nothing to release.
        if (!mPressed[id] && !mDownSent[id]) return;
        mPressed[id] = false;
        mDownSent[id] = false;
        // Start of the release ease.
        mPressAt[id] = SystemClock.uptimeMillis();
        // Each id releases the input it sends; ids with no case and no combo, such as unmapped
        // buttons, only get their state and ease cleared.
        if (mControls[id] != null) switch (id) {
            case 0:
                zeroStick(0);
                break;
            case 1:
                zeroStick(1);
                break;
            case 2:
                setDpadMask(0);
                break;
            case 3:
                PadInputBridge.setButton(PadInputBridge.BTN_A, false);
                break;
            case 4:
                PadInputBridge.setButton(PadInputBridge.BTN_B, false);
                break;
            case 5:
                PadInputBridge.setButton(PadInputBridge.BTN_X, false);
                break;
            case 6:
                PadInputBridge.setButton(PadInputBridge.BTN_Y, false);
                break;
            case 9:
                stopTrigger(0);
                break;
            case 10:
                stopTrigger(1);
                break;
            case 11:
                PadInputBridge.setButton(PadInputBridge.BTN_BACK, false);
                break;
            case 12:
                PadInputBridge.setButton(PadInputBridge.BTN_START, false);
                break;
            case 7:
            // mDownSent for the id being released is already false here, so LB goes up only when
            // neither control 7 nor control 20 still holds it.
            case 20:
                // Controls 7 and 20 share button 9.
                if (!mDownSent[7] && !mDownSent[20])
                    PadInputBridge.setButton(PadInputBridge.BTN_LB, false);
                break;
            case 8:
            // Same rule for RB with controls 8 and 19.
            case 19:
                // Controls 8 and 19 share button 10.
                if (!mDownSent[8] && !mDownSent[19])
                    PadInputBridge.setButton(PadInputBridge.BTN_RB, false);
                break;
            default:
                // Skills end their combo with the normal hold and tail, or immediately during
                // releaseAll.
                if (isSkill(id)) endCombo(id, mReleasingAll);
                break;
        }
        // Restarts the tick so the release ease plays.
        startTick();
    }

    private void zeroStick(int side) {
        // Clears both the sent values and the drawn cap offset for that side.
        mStick[side * 2] = 0f;
        mStick[side * 2 + 1] = 0f;
        mCapX[side] = 0f;
        mCapY[side] = 0f;
        PadInputBridge.setStick(side, 0f, 0f);
    }

    private void stopTrigger(int index) {
        // Marks the pill as no longer held even if a combo still keeps the trigger down.
        mTriggerAt[index] = 0L;
        // A combo holding this trigger keeps it at 1; comboTrigger zeroes it when the last combo
        // lets go.
        if (mComboTrig[index] > 0) return;
        if (mTrigger[index] != 0f) {
            mTrigger[index] = 0f;
            PadInputBridge.setTrigger(index, 0f);
        }
    }

    public void releaseAll() {
        // While set, releaseControl skips the minimum-press delay and ends combos immediately.
        mReleasingAll = true;
        for (Runnable release : mLateRelease) if (release != null) removeCallbacks(release);
        for (int i = 0; i < mPressed.length; i++) {
            if (mPressed[i] || mDownSent[i]) releaseControl(i);
            // Every skill is finished even if it was not pressed, so pending tail runnables from
            // earlier taps are cancelled too.
            if (isSkill(i)) finishCombo(i);
        }
        mReleasingAll = false;
        // Counts are reset after the combos finished, because finishCombo itself decrements them.
        mComboTrig[0] = 0;
        mComboTrig[1] = 0;
        for (int i = 0; i < mPointers.size(); i++) {
            Pointer pointer = mPointers.get(mPointers.keyAt(i));
            // Clears the camera flag on each pointer before it returns to the pool.
            pointer.camera = false;
            recyclePointer(pointer);
        }
        mPointers.clear();
        mCamPid = -1;
        removeCallbacks(mCamStop);
        // Clearing the pill press times lets the forced zeroing below stay in effect.
        mTriggerAt[0] = 0L;
        mTriggerAt[1] = 0L;
        zeroStick(0);
        zeroStick(1);
        // Force both triggers to zero, including ones a combo still held.
        for (int trigger = 0; trigger < 2; trigger++) {
            if (mTrigger[trigger] != 0f) {
                mTrigger[trigger] = 0f;
                PadInputBridge.setTrigger(trigger, 0f);
            }
        }
    }

    /**
     * Set only for the duration of releaseAll's release loop.
     */
    private boolean mReleasingAll;

    private static boolean isPlainButton(int id) {
        // Buttons that get the MIN_PRESS_MS minimum hold on release.
        return id == 3 || id == 4 || id == 5 || id == 6 || id == 7 || id == 8
            || id == 11 || id == 12 || id == 19 || id == 20;
    }

    static boolean isSkill(int id) {
        // Same ids as SKILL_IDS: 15 to 18 and 21 to 23.
        return id >= 15 && id <= 18
            || id >= 21 && id <= 23;
    }

    static boolean isUltimate(int id) {
        // Ultimates hold both triggers in their combo.
        return id >= 21 && id <= 23;
    }

    private static int comboFaceButton(int id) {
        // Face button each skill's combo presses; ids 18 and 23 fall to the default A.
        switch (id) {
            case 15: return PadInputBridge.BTN_X;
            case 16: return PadInputBridge.BTN_Y;
            case 17: return PadInputBridge.BTN_B;
            case 21: return PadInputBridge.BTN_X;
            case 22: return PadInputBridge.BTN_Y;
            default: return PadInputBridge.BTN_A;
        }
    }

    private static int faceControlOf(int button) {
        // Reverse of the face mapping in pressButtonOnce (A 3, B 4, X 5, Y 6), used to find the
        // plain control sharing a combo's face button.
        switch (button) {
            case PadInputBridge.BTN_B: return 4;
            case PadInputBridge.BTN_X: return 5;
            case PadInputBridge.BTN_Y: return 6;
            default: return 3;
        }
    }

    private void performHaptic() {
        // Haptics follow the user's setting; with it off nothing is played.
        if (mSettings.haptics()) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    private void openSettingsDialog() {
        if (mMenuOpener != null) mMenuOpener.run();
    }

    // === Rendering ===

    private final DashPathEffect mDash = new DashPathEffect(new float[]{14f, 9f}, 0f);

    @Override protected void onDraw(Canvas canvas) {
        // A hidden pad draws only the edge tab.
        if (mHidden) {
            if (mTab != null) drawTab(canvas, mTab);
            return;
        }
        if (mEditMode) {
            // Edit-mode dim overlay: the pad stays readable, the selection stands out.
            canvas.drawColor(0x66_05_0B_18);
        }
        // Null entries are controls out of play; in edit mode off controls are present and drawn
        // faded.
        for (PadGeometry.Control c : mControls) {
            if (c == null) continue;
            if (mEditMode) drawEditFrame(canvas, c);
            // Controls switched off are drawn faded in edit mode.
            final boolean offPaint = mEditMode && mSettings.controlOff(c.id);
            // Fades the whole control as one layer to about 27% (70 of 255).
            if (offPaint) canvas.saveLayerAlpha(null, 70);
            switch (c.type) {
                case 0: drawStick(canvas, c); break;
                case 1: drawDpad(canvas, c); break;
                case 2: drawButton(canvas, c); break;
                case 3: drawPill(canvas, c); break;
            }
            if (offPaint) canvas.restore();
        }
    }

    /** Dashed (unselected) / solid (selected) frame + selection halo in edit mode. */
    private void drawEditFrame(Canvas canvas, PadGeometry.Control c) {
        // Frame is 12% larger than the control plus 6 px; r = 50 gives a half size of 62 px. Pills
        // use their half width and height instead of the radius.
        final boolean sel = c.id == mEditSel;
        float hw = (c.type == 3 ? c.halfW : c.radius) * 1.12f + 6f;
        float hh = (c.type == 3 ? c.halfH : c.radius) * 1.12f + 6f;
        mTheme.rect.set(c.cx - hw, c.cy - hh, c.cx + hw, c.cy + hh);
        float rr = Math.min(hw, hh) * 0.35f;
        if (sel) {
            mTheme.fill.setShader(null);
            mTheme.fill.setColor(0x40_FF9800);
            canvas.drawRoundRect(mTheme.rect, rr, rr, mTheme.fill);
        }
        mTheme.stroke.setShader(null);
        mTheme.stroke.setStrokeWidth(sel ? 4f : 2.5f);
        mTheme.stroke.setColor(sel ? 0xFF_E65100 : 0xFF_FFE9A0);
        // Dashes only for unselected frames; the path effect is cleared afterwards because the
        // stroke paint is shared by all drawing.
        mTheme.stroke.setPathEffect(sel ? null : mDash);
        canvas.drawRoundRect(mTheme.rect, rr, rr, mTheme.stroke);
        mTheme.stroke.setPathEffect(null);
    }

    /** Pressed-state shrink around the control center, driven by mEase. */
    private void pressScale(Canvas canvas, PadGeometry.Control c, float e) {
        // Full press (e = 1) gives 0.94; the translate-scale-translate shrinks around the control
        // center, and callers wrap it in save/restore.
        final float s = 1f - e * (1f - PRESS_SCALE);
        if (s != 1f) {
            canvas.translate(c.cx, c.cy);
            canvas.scale(s, s);
            canvas.translate(-c.cx, -c.cy);
        }
    }

    private int glassFill(boolean pressed) {
        return PadTheme.withOpacity(pressed ? 0xF0_1C2432 : 0xD9_121620, mSettings.opacity());
    }

    private int hairline(boolean fromHighlight) {
        int base = fromHighlight ? 0xD9_FFFFFF : 0x59_FFFFFF;
        return PadTheme.withOpacity(base, mSettings.opacity());
    }

    private void drawShadowCircle(Canvas canvas, float cx, float cy, float radius) {
        // Shadow is offset down 7% of the radius and enlarged 1%.
        mTheme.shadow.setColor(PadTheme.withOpacity(0x40_000000, mSettings.opacity()));
        canvas.drawCircle(cx, cy + radius * 0.07f, radius * 1.01f, mTheme.shadow);
    }

    private void drawShadowRoundRect(Canvas canvas, float l, float t, float r, float b) {
        mTheme.shadow.setColor(PadTheme.withOpacity(0x40_000000, mSettings.opacity()));
        mTheme.rect.set(l, t + (b - t) * 0.09f, r, b + (b - t) * 0.09f);
        float rad = (b - t) / 2f;
        canvas.drawRoundRect(mTheme.rect, rad, rad, mTheme.shadow);
    }

    /**
     * 24 controls × 4 slots = 96 shaders: id*4 + 0/1 for unpressed/pressed body, +2 for gold, +3
     * for the ball. Each slot keeps 3 float keys, hence 288.
     */
    private final Shader[] mShaders = new Shader[96];
    private final float[] mShaderKey = new float[288];

    private Shader cached(int slot, float a, float b, float c) {
        // Hit only when all three keys match exactly; any change returns null and the caller
        // builds a new shader.
        int o = slot * 3;
        if (mShaders[slot] != null
                && mShaderKey[o] == a && mShaderKey[o + 1] == b && mShaderKey[o + 2] == c)
            return mShaders[slot];
        return null;
    }

    private Shader store(int slot, float a, float b, float c, Shader s) {
        int o = slot * 3;
        mShaderKey[o] = a; mShaderKey[o + 1] = b; mShaderKey[o + 2] = c;
        mShaders[slot] = s;
        return s;
    }

    /**
     * Cached radial body gradient per control and pressed state, lit from the top;
     * rebuilt only when center or radius change so redraws do not allocate shaders.
     */
    private Shader bodyShader(int id, boolean pressed, float cx, float cy, float r) {
        // Separate slots for pressed and unpressed, so toggling a press does not rebuild the
        // gradient.
        int slot = id * 4 + (pressed ? 1 : 0);
        Shader s = cached(slot, cx, cy, r);
        if (s == null) {
            s = store(slot, cx, cy, r, new RadialGradient(cx, cy - r * 0.45f, r * 1.45f,
                    pressed ? 0xF5_FFC64D : 0xE6_1B3358, pressed ? 0xF5_E65100 : 0xE6_081221,
                    Shader.TileMode.CLAMP));
        }
        return s;
    }

    private Shader goldShader(int id, float top, float bottom) {
        int slot = id * 4 + 2;
        // Keyed by top and bottom only; the gradient is vertical, so the x position does not
        // matter.
        Shader s = cached(slot, top, bottom, 0f);
        if (s == null) {
            s = store(slot, top, bottom, 0f,
                    new LinearGradient(0, top, 0, bottom,
                    new int[]{0xFF_FFE9A0, 0xFF_FFB300, 0xFF_E65100},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        }
        return s;
    }

    private Shader ballShader(int id, float cx, float cy, float r) {
        int slot = id * 4 + 3;
        // Keyed by the ball center, so a stick cap that follows the finger gets a new shader
        // whenever it moves.
        Shader s = cached(slot, cx, cy, r);
        if (s == null) {
            s = store(slot, cx, cy, r,
                    new RadialGradient(cx - r * 0.35f, cy - r * 0.4f, r * 1.5f,
                    new int[]{0xFF_FFE0A3, 0xFF_FF9800, 0xFF_D84315},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        }
        return s;
    }

    private void fillWith(Shader shader, float opacity) {
        mTheme.fill.setShader(shader);
        // White with the opacity as alpha, so the shader supplies the colors and the paint alpha
        // fades them.
        mTheme.fill.setColor(PadTheme.withOpacity(0xFF_FFFFFF, opacity));
    }

    private void strokeWith(Shader shader, float width, float opacity) {
        mTheme.stroke.setShader(shader);
        mTheme.stroke.setStrokeWidth(width);
        mTheme.stroke.setColor(PadTheme.withOpacity(0xFF_FFFFFF, opacity));
    }

    private void clearShaders() {
        // fill and stroke are shared, so a shader left on them would override the solid colors of
        // later draws.
        mTheme.fill.setShader(null);
        mTheme.stroke.setShader(null);
    }

    /** Generic Xenoverse button disc: lit body and gold ring. */
    private void drawXvDisc(Canvas canvas, int id, float cx, float cy, float r,
            boolean pressed, float opacity) {
        // Draw order: shadow, lit body, gold ring, inner hairline. The ring is 13% of r (at least
        // 2 px), drawn at r minus half its width so it stays inside the disc.
        drawShadowCircle(canvas, cx, cy, r);
        fillWith(bodyShader(id, pressed, cx, cy, r), opacity);
        canvas.drawCircle(cx, cy, r, mTheme.fill);
        float ring = Math.max(2f, r * 0.13f);
        strokeWith(goldShader(id, cy - r, cy + r), ring, opacity);
        canvas.drawCircle(cx, cy, r - ring / 2f, mTheme.stroke);
        clearShaders();
        mTheme.stroke.setStrokeWidth(Math.max(1f, r * 0.035f));
        mTheme.stroke.setColor(PadTheme.withOpacity(0x66_FFFFFF, opacity));
        canvas.drawCircle(cx, cy, r - ring - mTheme.stroke.getStrokeWidth(), mTheme.stroke);
    }

    // === Analog sticks: gold/red Xenoverse ===

    private void drawStick(Canvas canvas, PadGeometry.Control c) {
        float opacity = mSettings.opacity();
        float e = mEase[c.id];
        float r = c.radius;
        // True while a finger is on the stick, which turns the cap outline white.
        final boolean deflected = mPressed[c.id];
        final int side = c.id == 0 ? 0 : 1;
        // The cap offset shrinks by up to 12% with the press ease so it follows the shrunken base.
        float capX = c.cx + mCapX[side] * (1f - 0.12f * e);
        float capY = c.cy + mCapY[side] * (1f - 0.12f * e);
        canvas.save();
        pressScale(canvas, c, e);
        drawXvDisc(canvas, c.id, c.cx, c.cy, r, false, opacity);
        // Eight small socket spokes around the cap.
        mTheme.stroke.setStrokeWidth(Math.max(1.5f, r * 0.04f));
        mTheme.stroke.setStrokeCap(Paint.Cap.ROUND);
        mTheme.stroke.setColor(PadTheme.withOpacity(0xFF_FFB300, opacity * 0.55f));
        // Eight short ticks, one every 45°, from 66% to 76% of the radius.
        for (int i = 0; i < 8; i++) {
            double ang = i * (Math.PI / 4d);
            float ux = (float) Math.cos(ang), uy = (float) Math.sin(ang);
            canvas.drawLine(c.cx + ux * r * 0.66f, c.cy + uy * r * 0.66f,
                    c.cx + ux * r * 0.76f, c.cy + uy * r * 0.76f, mTheme.stroke);
        }
        // Cap ball is 52% of the stick radius and drawn at the cap offset.
        float ballR = r * 0.52f;
        drawShadowCircle(canvas, capX, capY, ballR);
        mTheme.fill.setShader(ballShader(c.id, capX, capY, ballR));
        mTheme.fill.setColor(PadTheme.withOpacity(0xFF_FFFFFF, opacity));
        canvas.drawCircle(capX, capY, ballR, mTheme.fill);
        mTheme.fill.setShader(null);
        mTheme.stroke.setStrokeWidth(Math.max(1.5f, ballR * 0.07f));
        mTheme.stroke.setColor(PadTheme.withOpacity(deflected ? 0xFF_FFFFFF : 0xFF_D84315, opacity));
        canvas.drawCircle(capX, capY, ballR - mTheme.stroke.getStrokeWidth() / 2f, mTheme.stroke);
        // Star glyphs on the cap
        mTheme.glyph.setColor(PadTheme.withOpacity(0xFF_D50000, opacity));
        // The left stick gets four small stars, any other stick one larger centered star.
        if (c.id == 0) {
            // Left stick: four small stars
            float off = ballR * 0.27f, sr = ballR * 0.2f;
            drawStar(canvas, capX - off, capY - off, sr);
            drawStar(canvas, capX + off, capY - off, sr);
            drawStar(canvas, capX - off, capY + off, sr);
            drawStar(canvas, capX + off, capY + off, sr);
        } else drawStar(canvas, capX, capY, ballR * 0.32f);
        // Reflection oval at the top
        mTheme.fill.setColor(PadTheme.withOpacity(0x8C_FFFFFF, opacity));
        mTheme.rect.set(capX - ballR * 0.55f, capY - ballR * 0.78f,
                capX - ballR * 0.05f, capY - ballR * 0.42f);
        canvas.drawOval(mTheme.rect, mTheme.fill);
        canvas.restore();
    }

    private void drawStar(Canvas canvas, float cx, float cy, float r) {
        // Ten vertices alternate between r and 0.42 r every 36°, starting straight up.
        mTheme.path.rewind();
        for (int i = 0; i < 10; i++) {
            double a = -Math.PI / 2 + i * (Math.PI / 5);
            float rr = (i % 2 == 0) ? r : r * 0.42f;
            float x = cx + (float) Math.cos(a) * rr;
            float y = cy + (float) Math.sin(a) * rr;
            if (i == 0) mTheme.path.moveTo(x, y); else mTheme.path.lineTo(x, y);
        }
        mTheme.path.close();
        canvas.drawPath(mTheme.path, mTheme.glyph);
    }

    // === D-pad: gold XV cross with darker active directions ===

    private void drawDpad(Canvas canvas, PadGeometry.Control c) {
        float opacity = mSettings.opacity();
        float e = mEase[c.id];
        float r = c.radius;
        // Arm width is 46% of the radius; the cross reaches 1.08 r, slightly past the disc shadow.
        float arm = r * 0.46f;
        float half = arm / 2f;
        int mask = mDpadMask;
        canvas.save();
        pressScale(canvas, c, e);
        drawShadowCircle(canvas, c.cx, c.cy, r);
        // Main cross as one raised piece with a gold contour.
        buildCross(c.cx, c.cy, half, r * 1.08f);
        fillWith(bodyShader(c.id, false, c.cx, c.cy, r), opacity);
        canvas.drawPath(mTheme.path, mTheme.fill);
        clearShaders();
        // Active directions: one darker arm.
        mTheme.fill.setColor(PadTheme.withOpacity(0xF5_E65100, opacity * 0.9f));
        if ((mask & DP_UP) != 0) {
            mTheme.rect.set(c.cx - half, c.cy - r * 1.08f, c.cx + half, c.cy - half);
            canvas.drawRect(mTheme.rect, mTheme.fill);
        }
        if ((mask & DP_DOWN) != 0) {
            mTheme.rect.set(c.cx - half, c.cy + half, c.cx + half, c.cy + r * 1.08f);
            canvas.drawRect(mTheme.rect, mTheme.fill);
        }
        if ((mask & DP_LEFT) != 0) {
            mTheme.rect.set(c.cx - r * 1.08f, c.cy - half, c.cx - half, c.cy + half);
            canvas.drawRect(mTheme.rect, mTheme.fill);
        }
        if ((mask & DP_RIGHT) != 0) {
            mTheme.rect.set(c.cx + half, c.cy - half, c.cx + r * 1.08f, c.cy + half);
            canvas.drawRect(mTheme.rect, mTheme.fill);
        }
        buildCross(c.cx, c.cy, half, r * 1.08f);
        // The gold outline goes on after the active arms so it stays on top of them.
        strokeWith(goldShader(c.id, c.cy - r * 1.08f, c.cy + r * 1.08f),
                Math.max(2f, arm * 0.11f), opacity);
        mTheme.stroke.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(mTheme.path, mTheme.stroke);
        clearShaders();
        // Dark hub at the crossing.
        mTheme.fill.setColor(PadTheme.withOpacity(0x55_000000, opacity));
        canvas.drawCircle(c.cx, c.cy, half * 0.55f, mTheme.fill);
        // Four arrows; the active ones turn white.
        drawArrow(canvas, c.cx, c.cy - r * 0.72f, arm, true, false, (mask & DP_UP) != 0, 0xFF_FFB300, opacity);
        drawArrow(canvas, c.cx, c.cy + r * 0.72f, arm, true, true, (mask & DP_DOWN) != 0, 0xFF_FFB300, opacity);
        drawArrow(canvas, c.cx - r * 0.72f, c.cy, arm, false, false, (mask & DP_LEFT) != 0, 0xFF_FFB300, opacity);
        drawArrow(canvas, c.cx + r * 0.72f, c.cy, arm, false, true, (mask & DP_RIGHT) != 0, 0xFF_FFB300, opacity);
        canvas.restore();
    }

    private void buildCross(float cx, float cy, float half, float reach) {
        // Twelve-corner plus outline: each arm is 2 * half wide and extends to reach from the
        // center.
        mTheme.path.rewind();
        mTheme.path.moveTo(cx - half, cy - reach);
        mTheme.path.lineTo(cx + half, cy - reach);
        mTheme.path.lineTo(cx + half, cy - half);
        mTheme.path.lineTo(cx + reach, cy - half);
        mTheme.path.lineTo(cx + reach, cy + half);
        mTheme.path.lineTo(cx + half, cy + half);
        mTheme.path.lineTo(cx + half, cy + reach);
        mTheme.path.lineTo(cx - half, cy + reach);
        mTheme.path.lineTo(cx - half, cy + half);
        mTheme.path.lineTo(cx - reach, cy + half);
        mTheme.path.lineTo(cx - reach, cy - half);
        mTheme.path.lineTo(cx - half, cy - half);
        mTheme.path.close();
    }

    private void drawArm(Canvas canvas, int id, float cx, float cy, float ax, float ay,
            float arm, float arm2, boolean vertical, boolean active, float r, float opacity) {
        float x = ax - (vertical ? arm / 2f : arm2 / 2f);
        float y = ay - (vertical ? arm2 / 2f : arm / 2f);
        float corner = Math.min(arm, arm2) * 0.14f;
        mTheme.rect.set(x, y, x + (vertical ? arm : arm2), y + (vertical ? arm2 : arm));
        fillWith(bodyShader(id, active, cx, cy, r), opacity);
        canvas.drawRoundRect(mTheme.rect, corner, corner, mTheme.fill);
        strokeWith(goldShader(id, cy - r, cy + r), Math.max(1.5f, Math.min(arm, arm2) * 0.1f), opacity);
        canvas.drawRoundRect(mTheme.rect, corner, corner, mTheme.stroke);
        clearShaders();
    }

    private void drawArrow(Canvas canvas, float cx, float cy, float arm, boolean vertical,
            boolean positive, boolean active, int orange, float opacity) {
        // Triangle with its tip at 45% of the arm toward the arrow direction and its base 0.6 of
        // that offset behind the center point.
        float size = arm * 0.3f;
        float offset = arm * 0.45f * (positive ? 1f : -1f);
        float inset = -offset * 0.6f;
        mTheme.path.rewind();
        if (vertical) {
            mTheme.path.moveTo(cx, cy + offset);
            mTheme.path.lineTo(cx - size, cy + inset);
            mTheme.path.lineTo(cx + size, cy + inset);
        } else {
            mTheme.path.moveTo(cx + offset, cy);
            mTheme.path.lineTo(cx + inset, cy - size);
            mTheme.path.lineTo(cx + inset, cy + size);
        }
        mTheme.path.close();
        mTheme.glyph.setColor(PadTheme.withOpacity(active ? 0xFF_FFFFFF : orange, opacity));
        canvas.drawPath(mTheme.path, mTheme.glyph);
    }

    // === Buttons: Dragon Ball fills with label in color badge ===

    private void drawButton(Canvas canvas, PadGeometry.Control c) {
        float opacity = mSettings.opacity();
        float e = mEase[c.id];
        float r = c.radius;
        final boolean pressed = mPressed[c.id];
        final int accent = PadTheme.accentOf(c.id);

        canvas.save();
        pressScale(canvas, c, e);
        // Pressed glow extends 18% past the button.
        if (pressed) {
            mTheme.fill.setColor(PadTheme.withOpacity(0x66_FF8F00, opacity));
            canvas.drawCircle(c.cx, c.cy, r * 1.18f, mTheme.fill);
        }
        // Controls with art skip the vector disc and glyphs.
        if (hasArt(c.id)) {
            drawArtButton(canvas, c, pressed, opacity);
            canvas.restore();
            return;
        }
        drawXvDisc(canvas, c.id, c.cx, c.cy, r, pressed, opacity);
        switch (c.id) {
            case 3:
            case 4:
            case 5:
            case 6:
                // Face ids 3 to 6 get a ball at 70% of the radius with the star count from starsOf
                // and a letter badge at the lower right.
                drawDragonBall(canvas, c.id, c.cx, c.cy, r * 0.7f, starsOf(c.id),
                        pressed, opacity);
                drawGloss(canvas, c.cx, c.cy, r, opacity);
                drawBadge(canvas, c.cx + r * 0.62f, c.cy + r * 0.62f, r * 0.36f,
                        PadTheme.labelOf(c.id), accent, opacity);
                break;
            case 11:
                drawReturnIcon(canvas, c.cx - r * 0.05f, c.cy - r * 0.05f, r * 0.52f, opacity);
                drawGloss(canvas, c.cx, c.cy, r, opacity);
                break;
            case 12:
                drawDragonBall(canvas, c.id, c.cx, c.cy, r * 0.72f, 7, pressed, opacity);
                drawGloss(canvas, c.cx, c.cy, r, opacity);
                break;
            case 13:
                // Settings control 13 shows only the gear on its disc.
                drawGear(canvas, c.cx, c.cy, r * 0.74f, PadTheme.withOpacity(0xFF_FFB300, opacity));
                break;
            default:
                break;
        }
        canvas.restore();
    }

    /**
     * mArtSrc keeps the decoded source for each control; mArt holds the halved copy last used for
     * drawing.
     */
    private final Bitmap[] mArtSrc = new Bitmap[24];
    private final Bitmap[] mArt = new Bitmap[24];
    private final Paint mArtPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private static boolean hasArt(int id) {
        return SkillArt.assetOf(id) != null;
    }

    /**
     * Source art cached per control, plus a copy halved step by step down to the
     * smallest size still at least as large as the drawn button. Halving with
     * bilinear filtering keeps the downscale smooth instead of aliased.
     */
    private Bitmap artFor(int id, float radius) {
        // Target size in pixels of the art square, never under 48.
        int side = Math.max(48, Math.round(radius * 2f * SkillArt.FRAME));
        if (mArtSrc[id] == null && !mArtMissing[id]) {
            mArtSrc[id] = SkillArt.load(getContext(), id);
            // A failed load is remembered so it is not retried on every frame.
            mArtMissing[id] = mArtSrc[id] == null; // failed decode: fall back without retrying
        }
        Bitmap src = mArtSrc[id];
        if (src == null) return null;
        int target = src.getWidth();
        while (target / 2 >= side) target /= 2;
        // Reused while the size stays the same, so steady frames allocate no bitmaps.
        if (mArt[id] != null && mArt[id].getWidth() == target) return mArt[id];
        Bitmap out = src;
        while (out.getWidth() / 2 >= side) {
            Bitmap half = Bitmap.createScaledBitmap(out, out.getWidth() / 2,
                    out.getHeight() / 2, true);
            // Intermediate halves are recycled as soon as the next one exists; the source is never
            // recycled.
            if (out != mArtSrc[id]) out.recycle();
            out = half;
        }
        // The previous copy is freed unless it is the source itself.
        if (mArt[id] != null && mArt[id] != mArtSrc[id]) mArt[id].recycle();
        mArt[id] = out;
        return out;
    }

    /** Button drawn from its bitmap art, with the combo face badge on skills and an ULT label. */
    private void drawArtButton(Canvas canvas, PadGeometry.Control c, boolean pressed,
            float opacity) {
        float r = c.radius;
        drawShadowCircle(canvas, c.cx, c.cy, r);
        Bitmap art = artFor(c.id, r);
        // Art that failed to load falls back to the plain disc.
        if (art == null) {
            drawXvDisc(canvas, c.id, c.cx, c.cy, r, pressed, opacity);
            return;
        }
        float pad = r * SkillArt.FRAME; // the art slightly crosses the frame
        mTheme.rect.set(c.cx - pad, c.cy - pad, c.cx + pad, c.cy + pad);
        // Art keeps a minimum alpha: opacity 0 draws at 0.25 (64 of 255), and 0.75 or more draws
        // fully opaque.
        mArtPaint.setAlpha(Math.round(Math.min(1f, 0.25f + opacity) * 255f));
        canvas.drawBitmap(art, null, mTheme.rect, mArtPaint);
        if (pressed) {
            mTheme.fill.setShader(null);
            mTheme.fill.setColor(PadTheme.withOpacity(0x55_FFB300, opacity));
            canvas.drawCircle(c.cx, c.cy, r * 0.92f, mTheme.fill);
        }
        // Skills show the face button their combo presses.
        if (isSkill(c.id)) {
            // The badge shows the label and color of the plain face control whose button the combo
            // presses.
            int face = comboFaceButton(c.id);
            int fc = faceControlOf(face);
            drawBadge(canvas, c.cx + r * 0.7f, c.cy + r * 0.7f, r * 0.3f,
                    PadTheme.labelOf(fc), PadTheme.accentOf(fc), opacity);
        }
        // The ULT label is drawn above controls 21 and 22 only.
        if (c.id == 21 || c.id == 22) {
            drawOutlinedText(canvas, "ULT", c.cx, c.cy - r * 1.02f,
                    r * 0.42f, PadTheme.withOpacity(0xFF_FFD23C, opacity), opacity);
        }
    }


    /** Vector icon for a face button. */
    private void drawActionIcon(Canvas canvas, int id, float cx, float cy, float r, float opacity) {
        switch (id) {
            // Ids 3 to 6 map to jump, ki, fist and blast icons; other ids draw nothing.
            case 3: drawJumpIcon(canvas, cx, cy, r, opacity); break;
            case 4: drawKiIcon(canvas, cx, cy, r, opacity); break;
            case 5: drawFistIcon(canvas, cx, cy, r, opacity); break;
            case 6: drawBlastIcon(canvas, cx, cy, r, opacity); break;
            default: break;
        }
    }

    /** Fills the current path with the given color and outlines it in ink. */
    private void inkFill(Canvas canvas, int color, float inkW, float opacity) {
        // Fills mTheme.path and then strokes the same path in ink, so callers build the path
        // first.
        mTheme.glyph.setColor(PadTheme.withOpacity(color, opacity));
        canvas.drawPath(mTheme.path, mTheme.glyph);
        mTheme.stroke.setShader(null);
        mTheme.stroke.setStrokeJoin(Paint.Join.ROUND);
        mTheme.stroke.setStrokeWidth(inkW);
        mTheme.stroke.setColor(PadTheme.withOpacity(ICON_INK, opacity));
        canvas.drawPath(mTheme.path, mTheme.stroke);
    }

    private void starPath(float cx, float cy, float rOut, float rIn, int points, double rot) {
        mTheme.path.rewind();
        // 2 * points vertices alternate outer and inner radius, starting at angle rot in radians.
        for (int i = 0; i < points * 2; i++) {
            double a = rot + Math.PI / points * i;
            float r = i % 2 == 0 ? rOut : rIn;
            float x = cx + (float) Math.cos(a) * r;
            float y = cy + (float) Math.sin(a) * r;
            if (i == 0) mTheme.path.moveTo(x, y); else mTheme.path.lineTo(x, y);
        }
        mTheme.path.close();
    }

    /** Jump: double chevron over footprints. */
    private void drawJumpIcon(Canvas canvas, float cx, float cy, float r, float opacity) {
        // Ink width scales with the icon, 12% of its radius.
        float inkW = r * 0.12f;
        // footprints
        mTheme.glyph.setColor(PadTheme.withOpacity(0xCC_E3F2FD, opacity));
        canvas.drawCircle(cx - r * 0.45f, cy + r * 0.78f, r * 0.2f, mTheme.glyph);
        canvas.drawCircle(cx, cy + r * 0.86f, r * 0.24f, mTheme.glyph);
        canvas.drawCircle(cx + r * 0.45f, cy + r * 0.78f, r * 0.2f, mTheme.glyph);
        // two ink-outlined chevrons
        for (int i = 0; i < 2; i++) {
            // The second chevron sits 0.55 r lower than the first.
            float top = cy - r * 0.15f + i * r * 0.55f;
            mTheme.path.rewind();
            mTheme.path.moveTo(cx, top - r * 0.62f);
            mTheme.path.lineTo(cx + r * 0.62f, top);
            mTheme.path.lineTo(cx + r * 0.34f, top);
            mTheme.path.lineTo(cx, top - r * 0.32f);
            mTheme.path.lineTo(cx - r * 0.34f, top);
            mTheme.path.lineTo(cx - r * 0.62f, top);
            mTheme.path.close();
            inkFill(canvas, i == 0 ? ICON_WHITE : 0xFF_B3E5FC, inkW, opacity);
        }
    }

    /** Strong punch: white fist with ink outline and yellow impact star. */
    private void drawFistIcon(Canvas canvas, float cx, float cy, float r, float opacity) {
        float inkW = r * 0.11f;
        // impact star
        starPath(cx + r * 0.3f, cy - r * 0.1f, r * 0.95f, r * 0.5f, 8, 0.2);
        inkFill(canvas, 0xFF_FFD23F, inkW * 0.8f, opacity);
        // palm
        mTheme.rect.set(cx - r * 0.62f, cy - r * 0.2f, cx + r * 0.4f, cy + r * 0.62f);
        mTheme.path.rewind();
        mTheme.path.addRoundRect(mTheme.rect, r * 0.22f, r * 0.22f, Path.Direction.CW);
        inkFill(canvas, ICON_WHITE, inkW, opacity);
        // four fingers
        for (int i = 0; i < 4; i++) {
            float fx = cx - r * 0.5f + i * r * 0.27f;
            mTheme.rect.set(fx, cy - r * 0.52f, fx + r * 0.27f, cy - r * 0.08f);
            mTheme.path.rewind();
            mTheme.path.addRoundRect(mTheme.rect, r * 0.13f, r * 0.13f, Path.Direction.CW);
            inkFill(canvas, ICON_WHITE, inkW, opacity);
        }
        // thumb
        mTheme.rect.set(cx - r * 0.66f, cy - r * 0.02f, cx - r * 0.02f, cy + r * 0.28f);
        mTheme.path.rewind();
        mTheme.path.addRoundRect(mTheme.rect, r * 0.15f, r * 0.15f, Path.Direction.CW);
        inkFill(canvas, 0xFF_E8E4D8, inkW, opacity);
    }

    /** Blast: orange and yellow explosive star around a white focus. */
    private void drawBlastIcon(Canvas canvas, float cx, float cy, float r, float opacity) {
        float inkW = r * 0.11f;
        // Ten-point outer burst starting straight up.
        starPath(cx, cy, r * 1.0f, r * 0.52f, 10, -Math.PI / 2);
        inkFill(canvas, 0xFF_FF6D00, inkW, opacity);
        starPath(cx, cy, r * 0.62f, r * 0.34f, 8, -1.2707963267948965);
        inkFill(canvas, 0xFF_FFD23F, inkW * 0.7f, opacity);
        mTheme.glyph.setColor(PadTheme.withOpacity(0xFF_FFFFFF, opacity));
        canvas.drawCircle(cx, cy, r * 0.2f, mTheme.glyph);
    }

    /** Ki blast: blue orb with energy streaks. */
    private void drawKiIcon(Canvas canvas, float cx, float cy, float r, float opacity) {
        float inkW = r * 0.1f;
        // energy streaks
        for (int i = -1; i <= 1; i++) {
            // Three streaks 0.3 r apart; the middle one is the longest.
            float y = cy + i * r * 0.3f;
            mTheme.path.rewind();
            mTheme.path.moveTo(cx - r * 0.05f, y - r * 0.12f);
            mTheme.path.lineTo(cx - r * (i == 0 ? 1.05f : 0.8f), y);
            mTheme.path.lineTo(cx - r * 0.05f, y + r * 0.12f);
            mTheme.path.close();
            mTheme.glyph.setColor(PadTheme.withOpacity(0xCC_4FC3F7, opacity));
            canvas.drawPath(mTheme.path, mTheme.glyph);
        }
        // light-blue halo, blue core, pale center and highlight
        mTheme.glyph.setColor(PadTheme.withOpacity(0x66_4FC3F7, opacity));
        // Orb parts are centered 0.25 r right of the icon center, with the streaks trailing to the
        // left.
        canvas.drawCircle(cx + r * 0.25f, cy, r * 0.72f, mTheme.glyph);
        mTheme.path.rewind();
        mTheme.path.addCircle(cx + r * 0.25f, cy, r * 0.5f, Path.Direction.CW);
        inkFill(canvas, 0xFF_29B6F6, inkW, opacity);
        mTheme.glyph.setColor(PadTheme.withOpacity(0xFF_E1F5FE, opacity));
        canvas.drawCircle(cx + r * 0.25f, cy, r * 0.28f, mTheme.glyph);
        mTheme.glyph.setColor(PadTheme.withOpacity(0xFF_FFFFFF, opacity));
        canvas.drawCircle(cx + r * 0.13f, cy - r * 0.13f, r * 0.1f, mTheme.glyph);
    }

    private static int starsOf(int id) {
        // Star count drawn on each face ball; unlisted ids get 1.
        switch (id) {
            case 3: return 6;
            case 4: return 5;
            case 5: return 2;
            case 6: return 3;
            case 13: return 7;
            default: return 1;
        }
    }

    /** Dragon Ball with shading, a star layout per count and a reflection. */
    private void drawDragonBall(Canvas canvas, int id, float cx, float cy, float r,
            int stars, boolean pressed, float opacity) {
        drawShadowCircle(canvas, cx, cy, r);
        mTheme.fill.setShader(ballShader(id, cx, cy, r));
        mTheme.fill.setColor(PadTheme.withOpacity(0xFF_FFFFFF, opacity));
        canvas.drawCircle(cx, cy, r, mTheme.fill);
        mTheme.fill.setShader(null);
        // Dark-red contour (white while pressed).
        mTheme.stroke.setShader(null);
        mTheme.stroke.setStrokeWidth(Math.max(1.5f, r * 0.07f));
        mTheme.stroke.setColor(PadTheme.withOpacity(pressed ? 0xFF_FFFFFF : 0xFF_D84315, opacity));
        canvas.drawCircle(cx, cy, r - mTheme.stroke.getStrokeWidth() / 2f, mTheme.stroke);
        // Count clamped to 1..7 so it always indexes a layout; 0 and larger counts never reach an
        // empty or missing row.
        float[] pts = STAR_LAYOUT[Math.max(1, Math.min(7, stars))];
        // Stars get smaller as the count grows.
        float sr = r * (stars == 1 ? 0.34f : stars <= 3 ? 0.24f : stars <= 5 ? 0.2f : 0.17f);
        mTheme.glyph.setColor(PadTheme.withOpacity(0xFF_D50000, opacity));
        for (int i = 0; i < pts.length; i += 2) {
            drawStar(canvas, cx + pts[i] * r, cy + pts[i + 1] * r, sr);
        }
        // single white reflection ellipse at the top
        mTheme.fill.setColor(PadTheme.withOpacity(0x8C_FFFFFF, opacity));
        mTheme.rect.set(cx - r * 0.55f, cy - r * 0.8f, cx - r * 0.05f, cy - r * 0.44f);
        canvas.drawOval(mTheme.rect, mTheme.fill);
    }

    /**
     * Star centers as x, y pairs in units of the ball radius; the row index is the star count.
     */
    private static final float[][] STAR_LAYOUT = {
            {}, // 0: never
            {0f, 0f}, // 1: single centered star
            {-.28f, -.22f, .28f, .22f}, // 2: two opposite diagonal
            {0f, -.32f, -.3f, .22f, .3f, .22f}, // 3: balanced pyramid
            {-.27f, -.27f, .27f, -.27f, -.27f, .27f, .27f, .27f}, // 4: square
            {-.32f, -.32f, .32f, -.32f, 0f, 0f, -.32f, .32f, .32f, .32f}, // 5: square + center
            {-.25f, -.38f, .25f, -.38f, -.25f, 0f, .25f, 0f, -.25f, .38f, .25f, .38f}, // 6: 2x3 aligned
            {0f, 0f, 0f, -.42f, .37f, -.21f, .37f, .21f, 0f, .42f, -.37f, .21f, -.37f, -.21f}, // 7: center + ring
    };

    private void drawPauseIcon(Canvas canvas, float cx, float cy, float r, float opacity) {
        float inkW = r * 0.12f;
        for (int bar = -1; bar <= 1; bar += 2) {
            mTheme.rect.set(cx + bar * r * 0.32f - r * 0.2f, cy - r * 0.62f,
                    cx + bar * r * 0.32f + r * 0.2f, cy + r * 0.62f);
            mTheme.path.rewind();
            mTheme.path.addRoundRect(mTheme.rect, r * 0.1f, r * 0.1f, Path.Direction.CW);
            inkFill(canvas, 0xFF_FFA000, inkW, opacity);
        }
    }

    private void drawReturnIcon(Canvas canvas, float cx, float cy, float r, float opacity) {
        // Return arrow: a head pointing left with a curved tail, filled and inked in one path.
        mTheme.path.rewind();
        mTheme.path.moveTo(cx - r * 0.75f, cy - r * 0.15f);
        mTheme.path.lineTo(cx - r * 0.2f, cy - r * 0.7f);
        mTheme.path.lineTo(cx - r * 0.2f, cy - r * 0.38f);
        mTheme.path.quadTo(cx + r * 0.85f, cy - r * 0.42f, cx + r * 0.7f, cy + r * 0.7f);
        mTheme.path.quadTo(cx + r * 0.45f, cy + r * 0.02f, cx - r * 0.2f, cy + r * 0.08f);
        mTheme.path.lineTo(cx - r * 0.2f, cy + r * 0.4f);
        mTheme.path.close();
        inkFill(canvas, 0xFF_FF3D00, r * 0.12f, opacity);
    }

    private void boltPath(float cx, float cy, float s) {
        mTheme.path.rewind();
        mTheme.path.moveTo(cx + s * 0.2f, cy - s);
        mTheme.path.lineTo(cx - s * 0.45f, cy + s * 0.12f);
        mTheme.path.lineTo(cx - s * 0.02f, cy + s * 0.12f);
        mTheme.path.lineTo(cx - s * 0.25f, cy + s);
        mTheme.path.lineTo(cx + s * 0.45f, cy - s * 0.18f);
        mTheme.path.lineTo(cx + s * 0.02f, cy - s * 0.18f);
        mTheme.path.close();
    }

    private void shieldPath(float cx, float cy, float r) {
        mTheme.path.rewind();
        mTheme.path.moveTo(cx, cy - r);
        mTheme.path.lineTo(cx + r * 0.8f, cy - r * 0.65f);
        mTheme.path.quadTo(cx + r * 0.8f, cy + r * 0.55f, cx, cy + r);
        mTheme.path.quadTo(cx - r * 0.8f, cy + r * 0.55f, cx - r * 0.8f, cy - r * 0.65f);
        mTheme.path.close();
    }

    /** Glossy highlight ovals over the top of a button. */
    private void drawGloss(Canvas canvas, float cx, float cy, float r, float opacity) {
        // Two ovals: a wide soft band across the top and a smaller brighter spot on the upper
        // left.
        mTheme.fill.setShader(null);
        mTheme.fill.setColor(PadTheme.withOpacity(0x40_FFFFFF, opacity));
        mTheme.rect.set(cx - r * 0.62f, cy - r * 0.8f, cx + r * 0.62f, cy - r * 0.18f);
        canvas.drawOval(mTheme.rect, mTheme.fill);
        mTheme.fill.setColor(PadTheme.withOpacity(0x99_FFFFFF, opacity));
        mTheme.rect.set(cx - r * 0.5f, cy - r * 0.7f, cx - r * 0.18f, cy - r * 0.52f);
        canvas.drawOval(mTheme.rect, mTheme.fill);
    }

    /** Compact color label badge. */
    private void drawBadge(Canvas canvas, float cx, float cy, float r, String label,
            int color, float opacity) {
        // Shadow, darker rim, lighter face raised 8% of r, white ring, then the label at 1.25 r.
        mTheme.shadow.setColor(PadTheme.withOpacity(0x40_000000, opacity));
        canvas.drawCircle(cx, cy + r * 0.12f, r, mTheme.shadow);
        mTheme.glyph.setColor(PadTheme.withOpacity(darken(color), opacity));
        canvas.drawCircle(cx, cy, r, mTheme.glyph);
        mTheme.glyph.setColor(PadTheme.withOpacity(color, opacity));
        canvas.drawCircle(cx, cy - r * 0.08f, r * 0.82f, mTheme.glyph);
        mTheme.stroke.setShader(null);
        mTheme.stroke.setStrokeWidth(Math.max(1.5f, r * 0.16f));
        mTheme.stroke.setColor(PadTheme.withOpacity(ICON_WHITE, opacity));
        canvas.drawCircle(cx, cy, r - mTheme.stroke.getStrokeWidth() / 2f, mTheme.stroke);
        drawOutlinedText(canvas, label, cx, cy, r * 1.25f,
                PadTheme.withOpacity(0xFF_FFFFFF, opacity), opacity);
    }

    /** Color channels scaled to 55%, alpha kept. */
    private static int darken(int argb) {
        // Each color channel is scaled to 55% with integer math: a channel of 200 becomes 110.
        // Alpha is masked out unchanged.
        int r = ((argb >> 16) & 0xFF) * 55 / 100;
        int g = ((argb >> 8) & 0xFF) * 55 / 100;
        int b = (argb & 0xFF) * 55 / 100;
        return (argb & 0xFF00_0000) | (r << 16) | (g << 8) | b;
    }

    private void slantedPath(float cx, float cy, float halfW, float halfH, boolean leftSide) {
        float slant = halfH * 0.75f;
        float l = cx - halfW, t = cy - halfH, r = cx + halfW, b = cy + halfH;
        mTheme.path.rewind();
        if (leftSide) {
            mTheme.path.moveTo(l, t);
            mTheme.path.lineTo(r - slant, t);
            mTheme.path.lineTo(r, b);
            mTheme.path.lineTo(l + slant, b);
        } else {
            mTheme.path.moveTo(l + slant, t);
            mTheme.path.lineTo(r, t);
            mTheme.path.lineTo(r - slant, b);
            mTheme.path.lineTo(l, b);
        }
        mTheme.path.close();
    }

    // === Pills: triggers and system buttons, with the label below ===

    private void drawPill(Canvas canvas, PadGeometry.Control c) {
        float opacity = mSettings.opacity();
        float e = mEase[c.id];
        // Pills are drawn as discs of their smaller half size, with the label placed below.
        float r = Math.min(c.halfW, c.halfH);
        final boolean pressed = mPressed[c.id];

        canvas.save();
        pressScale(canvas, c, e);
        if (pressed) {
            mTheme.fill.setColor(PadTheme.withOpacity(0x66_FF8F00, opacity));
            canvas.drawCircle(c.cx, c.cy, r * 1.18f, mTheme.fill);
        }
        if (hasArt(c.id)) {
            Bitmap art = artFor(c.id, r);
            if (art != null) {
                drawShadowCircle(canvas, c.cx, c.cy, r);
                float pad = r * SkillArt.FRAME;
                mTheme.rect.set(c.cx - pad, c.cy - pad, c.cx + pad, c.cy + pad);
                mArtPaint.setAlpha(Math.round(Math.min(1f, 0.25f + opacity) * 255f));
                canvas.drawBitmap(art, null, mTheme.rect, mArtPaint);
                if (pressed) {
                    mTheme.fill.setShader(null);
                    mTheme.fill.setColor(PadTheme.withOpacity(0x55_FFB300, opacity));
                    canvas.drawCircle(c.cx, c.cy, r * 0.92f, mTheme.fill);
                }
            } else drawXvDisc(canvas, c.id, c.cx, c.cy, r, pressed, opacity);
        } else drawXvDisc(canvas, c.id, c.cx, c.cy, r, pressed, opacity);
        if (c.id == 9 || c.id == 10) {
            // Pill 9 shows trigger 0 and pill 10 trigger 1.
            float fill = c.id == 9 ? mTrigger[0] : mTrigger[1];
            if (fill > 0f) {
                float ring = r * 0.8f;
                mTheme.rect.set(c.cx - ring, c.cy - ring, c.cx + ring, c.cy + ring);
                mTheme.stroke.setShader(null);
                mTheme.stroke.setStrokeWidth(Math.max(2f, r * 0.16f));
                mTheme.stroke.setColor(PadTheme.withOpacity(0xFF_FFB300, opacity));
                // The ring starts at the top and sweeps clockwise by the trigger value: 0.5 draws
                // half a circle.
                canvas.drawArc(mTheme.rect, -90f, 360f * fill, false, mTheme.stroke);
            }
        }
        // Label sits 1.45 r below the center, under the disc.
        drawOutlinedText(canvas, PadTheme.labelOf(c.id), c.cx, c.cy + r * 1.45f,
                r * 0.72f, PadTheme.withOpacity(0xFF_FFFFFF, opacity), opacity);
        canvas.restore();
    }

    /** Edge tab shown while the pad is hidden: rounded bar with three gold dots. */
    private void drawTab(Canvas canvas, PadGeometry.Control c) {
        float opacity = mSettings.opacity();
        // Tab is drawn at 70% of the pad opacity, with the outline at 80%.
        mTheme.fill.setColor(PadTheme.withOpacity(0xE6_081221, opacity * 0.7f));
        mTheme.rect.set(c.cx - c.halfW, c.cy - c.halfH, c.cx + c.halfW, c.cy + c.halfH);
        canvas.drawRoundRect(mTheme.rect, c.halfW, c.halfW, mTheme.fill);
        mTheme.stroke.setStrokeWidth(2f);
        mTheme.stroke.setColor(PadTheme.withOpacity(0xFF_FFB300, opacity * 0.8f));
        canvas.drawRoundRect(mTheme.rect, c.halfW, c.halfW, mTheme.stroke);
        // three gold dots
        mTheme.glyph.setColor(PadTheme.withOpacity(0xFF_FFB300, opacity));
        float sr = c.halfW * 0.28f;
        for (int i = -1; i <= 1; i++) {
            // Three dots spaced 28% of the half height apart.
            canvas.drawCircle(c.cx, c.cy + i * c.halfH * 0.28f, sr, mTheme.glyph);
        }
    }

    private void drawChevrons(Canvas canvas, float cx, float cy, float s, boolean left, int color, float opacity) {
        mTheme.stroke.setStrokeWidth(s * 0.16f);
        mTheme.stroke.setStrokeCap(Paint.Cap.ROUND);
        mTheme.stroke.setStrokeJoin(Paint.Join.ROUND);
        mTheme.stroke.setColor(PadTheme.withOpacity(color, opacity));
        float shift = left ? 1f : -1f;
        float span = s * 0.4f, depth = s * 0.34f;
        for (int i = 0; i < 2; i++) {
            float x = cx + shift * (i == 0 ? -depth * 0.5f : depth * 0.6f);
            mTheme.path.rewind();
            mTheme.path.moveTo(x + shift * -depth * 0.45f, cy - span);
            mTheme.path.lineTo(x + shift * depth * 0.45f, cy);
            mTheme.path.lineTo(x + shift * -depth * 0.45f, cy + span);
            canvas.drawPath(mTheme.path, mTheme.stroke);
        }
    }

    private void drawGear(Canvas canvas, float cx, float cy, float s, int color) {
        // Six spokes, one every 60°, drawn by rotating the canvas around the gear center, plus a
        // ring at 55% of the size.
        canvas.save();
        canvas.translate(cx, cy);
        mTheme.stroke.setStrokeWidth(s * 0.3f);
        mTheme.stroke.setStrokeCap(Paint.Cap.ROUND);
        mTheme.stroke.setColor(color);
        for (int i = 0; i < 6; i++) {
            canvas.save();
            canvas.rotate(60f * i);
            canvas.drawLine(0, -s * 0.52f, 0, -s * 0.86f, mTheme.stroke);
            canvas.restore();
        }
        mTheme.stroke.setStrokeWidth(s * 0.22f);
        canvas.drawCircle(0, 0, s * 0.55f, mTheme.stroke);
        canvas.restore();
    }

    /** Text centered on (cx, cy) with a dark outline. */
    private void drawOutlinedText(Canvas canvas, String text, float cx, float cy, float size, int color, float opacity) {
        // Null or empty labels draw nothing.
        if (text == null || text.isEmpty()) return;
        mTheme.text.setTextSize(size);
        mTheme.text.getFontMetrics(mTheme.textMetrics);
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline to
        // center the glyphs vertically on cy.
        float y = cy - (mTheme.textMetrics.ascent + mTheme.textMetrics.descent) / 2f;
        mTheme.textOutline.setTextSize(size);
        mTheme.textOutline.setStrokeWidth(size * 0.14f);
        mTheme.textOutline.setColor(PadTheme.withOpacity(0xE6_101010, opacity));
        // The outline stroke is drawn first and the fill on top, so the dark edge frames the text.
        canvas.drawText(text, cx, y, mTheme.textOutline);
        mTheme.text.setColor(color);
        canvas.drawText(text, cx, y, mTheme.text);
    }

    private void drawCenteredText(Canvas canvas, String text, float cx, float cy, float size, int color) {
        drawOutlinedText(canvas, text, cx, cy, size, color, mSettings.opacity());
    }

    private static final class SparsePointerArray {
        /**
         * Parallel key and value arrays searched linearly; with a few fingers this needs no boxing
         * or hashing.
         */
        private int[] keys;
        private Pointer[] values;
        private int size;

        SparsePointerArray(int capacity) {
            keys = new int[capacity];
            values = new Pointer[capacity];
        }

        Pointer get(int key) {
            // Returns null for unknown keys.
            for (int i = 0; i < size; i++) if (keys[i] == key) return values[i];
            return null;
        }

        void put(int key, Pointer value) {
            // An existing key is overwritten in place, so a pointer id is never stored twice.
            for (int i = 0; i < size; i++) {
                if (keys[i] == key) {
                    values[i] = value;
                    return;
                }
            }
            // Capacity doubles when full; entries are copied in order.
            if (size == keys.length) {
                int[] nk = new int[size * 2];
                Pointer[] nv = new Pointer[size * 2];
                System.arraycopy(keys, 0, nk, 0, size);
                System.arraycopy(values, 0, nv, 0, size);
                keys = nk;
                values = nv;
            }
            keys[size] = key;
            values[size] = value;
            size++;
        }

        void remove(int key) {
            for (int i = 0; i < size; i++) {
                if (keys[i] != key) continue;
                int after = i + 1;
                // Later entries shift down one slot, so the order stays the same and indices below
                // size stay dense for keyAt.
                System.arraycopy(keys, after, keys, i, size - i - 1);
                System.arraycopy(values, after, values, i, size - i - 1);
                size--;
                return;
            }
        }

        /**
         * Only the count is reset; old references stay in the arrays until overwritten.
         */
        void clear() { size = 0; }
        int keyAt(int index) { return keys[index]; }
        int size() { return size; }
    }

    /** Touch state for one pointer id. */
    private static final class Pointer {
        /**
         * control is the hit control id, or -1 for none; x and y are the last position seen for
         * this finger.
         */
        int control = -1;
        float x, y;
        boolean camera;
    }
}
