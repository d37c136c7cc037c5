package io.avm.r7;

import android.content.Context;

/** Stand-in for outside code whose purpose nothing here tells; it does nothing. */
public final class s {
    public static void g(Context context) {
    }
}
