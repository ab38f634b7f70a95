/*
 * Queues a manual test event when the dialog button is pressed. While holding
 * CrashDiagnostics.lock, it builds a "diagnostic" event for the current session and enqueues it if
 * collection is active; otherwise it asks the user to enable diagnostics. A flush is scheduled on
 * both paths, after the lock is released, even when nothing was queued.
 */
package app.diagnostics.internal;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import org.json.JSONObject;

public final class DiagnosticTestClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public DiagnosticTestClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        synchronized (CrashDiagnostics.lock) {
            if (CrashDiagnostics.isCollectionActive()) {
                JSONObject diagnostic = CrashDiagnostics.buildEvent("diagnostic", "manual", CrashDiagnostics.sessionId, System.currentTimeMillis());
                CrashDiagnostics.putSafely(diagnostic, "message", "User-requested integration test; not a crash");
                CrashDiagnostics.enqueueReport(diagnostic);
                Toast.makeText(activity, "Test report queued", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "Enable diagnostics and allow a moment to connect", Toast.LENGTH_LONG).show();
            }
        }
        CrashDiagnostics.scheduleFlush();
    }
}
