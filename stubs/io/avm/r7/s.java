// Stand-in for the port's update-check library: no update server can be had here, so the check
// fails as an unreachable server would.
package io.avm.r7;

import android.app.Activity;

public final class s {
    public static void g(Activity activity) {
        throw new IllegalStateException("update server unreachable");
    }
}
