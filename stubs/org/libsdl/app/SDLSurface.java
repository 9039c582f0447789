// Stand-in for SDL2's surface (org.libsdl.app.SDLSurface): a SurfaceView whose holder calls it back,
// with only the callbacks that GameActivity overrides; its teardown logs what SDL would tear down.
package org.libsdl.app;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback {
    public SDLSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("SDL", "surfaceDestroyed");
    }
}
