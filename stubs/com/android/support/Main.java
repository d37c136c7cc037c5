package com.android.support;

import android.content.Context;

/** Stand-in for outside code whose purpose nothing here tells; it does nothing. */
public final class Main {
    public static void Start(Context context) {
    }
}
