package app.diagnostics.internal;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/** Returns at most four recorded exit reasons of this app's process. */
public abstract class ProcessExitReports {
    /**
     * A pid of 0 matches all of the package's processes; this call needs API 30.
     */
    public static List<ApplicationExitInfo> historicalExitReasons(ActivityManager manager, int pid) {
        return manager.getHistoricalProcessExitReasons("apk.lorvolin.blasphemous2", pid, 4);
    }
}
