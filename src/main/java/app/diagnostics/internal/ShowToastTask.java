/*
 * Shows a short toast pointing to the launcher; LauncherTest expects it once, after about 700 ms
 * of main-looper time.
 */
package app.diagnostics.internal;

import android.app.Activity;
import android.widget.Toast;

public final class ShowToastTask implements Runnable {
    public final Activity activity;

    public ShowToastTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, "Diagnostics available from the launcher", Toast.LENGTH_SHORT).show();
    }
}
