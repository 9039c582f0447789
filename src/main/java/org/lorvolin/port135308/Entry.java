package org.lorvolin.port135308;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

/** Sets up the port environment, runs the update check and shows a one-time toast. */
public final class Entry {
    /**
     * Static, so the toast appears at most once per process however often show() runs; it is read
     * and written only inside the runnable on the main looper.
     */
    private static boolean shown;

    public static void show(Activity activity) {
        // Language setting read from the environment by the native side.
        try { Os.setenv("MEDECOMP_LANG", "en", true); } catch (ErrnoException ignored) {}
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135308", "Update check unavailable", e);
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            int attempts;

            @Override public void run() {
                if (shown || activity.isFinishing() || activity.isDestroyed()) return;
                // Wait for window focus, retrying up to 20 times.
                if (!activity.hasWindowFocus()) {
                    // First check at 700 ms, then up to 20 retries 250 ms apart, so the last check
                    // is at 5700 ms; after that nothing is shown.
                    if (attempts++ < 20) handler.postDelayed(this, 250);
                    return;
                }
                Toast.makeText(activity, "PORTDESK.EXAMPLE", Toast.LENGTH_LONG).show();
                shown = true;
                Log.i("AV-PORT-135308", "ready");
            }
        }, 700);
    }
}
