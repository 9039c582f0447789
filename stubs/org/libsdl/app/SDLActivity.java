// Stand-in for SDL2's Java glue (org.libsdl.app.SDLActivity), which no package registry serves: only
// the members that GameActivity calls or overrides, doing for them what SDL does at start.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;

    protected String[] getLibraries() {
        return new String[0];
    }

    protected String[] getArguments() {
        return new String[0];
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    /** Called by the native side with the window's size and SDL's orientation hint. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        for (String lib : getLibraries()) System.loadLibrary(lib);
        setContentView(createSDLSurface(this));
        // No game's main here: the arguments it would get are logged.
        Log.v("SDL", "main " + Arrays.toString(getArguments()));
    }

    @Override
    protected void onDestroy() {
        mSingleton = null;
        super.onDestroy();
    }
}
