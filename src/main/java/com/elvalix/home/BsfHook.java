/*
 * Decides what a launched activity does with its start, based on two boolean extras on its intent.
 * Without "bsf_motor", it opens BsfHomeActivity and closes the caller with no animation. With it,
 * the caller's window is made invisible, and the intent is marked on the first call; a later call
 * on the same intent runs the caller's recordGameExitReasons and finishes it.
 */
package com.elvalix.home;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

public final class BsfHook {

    private static final String VOLTAR = "bsf_voltar";
    static final String MOTOR = "bsf_motor";

    private BsfHook() {
    }

    /**
     * Returns true on every path; the first motor call only sets the "bsf_voltar" extra and leaves
     * the activity open.
     */
    public static boolean intercept(Activity activity) {
        Intent in = activity.getIntent();
        if (in != null && in.getBooleanExtra(MOTOR, false)) {
            activity.getWindow().getDecorView().setAlpha(0f);
            if (in.getBooleanExtra(VOLTAR, false)) {
                call(activity, "recordGameExitReasons");
                activity.finish();
                activity.overridePendingTransition(0, 0);
                return true;
            }
            in.putExtra(VOLTAR, true);
            return true;
        }
        activity.startActivity(new Intent(activity, BsfHomeActivity.class));
        activity.finish();
        activity.overridePendingTransition(0, 0);
        return true;
    }

    private static void call(Activity activity, String name) {
        try {
            // getDeclaredMethod only finds a no-argument method declared on the caller's own
            // runtime class, not one inherited from a superclass. Any failure is logged as a
            // warning, not thrown.
            Method m = activity.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(activity);
        } catch (Throwable t) {
            Log.w("BsfHook", name, t);
        }
    }
}
