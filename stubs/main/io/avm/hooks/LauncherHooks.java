package io.avm.hooks;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for outside code that no registry serves: the hook that the launcher's resume calls.
 * It only logs the call.
 */
public final class LauncherHooks {
    public static void onLauncherResumed(Activity activity) {
        Log.i("LauncherHooks", "launcher resumed: " + activity.getClass().getName());
    }
}
