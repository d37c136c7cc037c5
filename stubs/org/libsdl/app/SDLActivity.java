package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.util.Arrays;

/**
 * Stand-in for SDL's Java host and the native game it runs; no registry serves SDL's Java side
 * and the game's native libraries are not here. It lays out the surface the way SDL does and
 * hands the arguments on as SDL would to the game's main, logging them, so that the project's
 * own activity runs on top of it.
 */
public class SDLActivity extends Activity {

    public static boolean mBrokenLibraries;
    protected static SurfaceView mSurface;
    protected static RelativeLayout mLayout;

    protected String[] getLibraries() {
        return new String[0];
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurface = new SurfaceView(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
        Log.i("SDL", "main " + Arrays.toString(getArguments()));
    }
}
