/*
 * Handles the consent dialog's buttons. A choice of 0 records a refusal and clears the queued
 * reports, and any other choice records consent and then schedules a flush outside the lock. Both
 * paths set "asked", so the launcher stops opening the dialog by itself, and they save state while
 * holding CrashDiagnostics.lock.
 */
package app.diagnostics.internal;

import android.content.DialogInterface;

public final class ConsentClickListener implements DialogInterface.OnClickListener {
    public final int choice;

    public ConsentClickListener(int choice) {
        this.choice = choice;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (choice == 0) {
            synchronized (CrashDiagnostics.lock) {
                CrashDiagnostics.putSafely(CrashDiagnostics.state, "asked", true);
                CrashDiagnostics.putSafely(CrashDiagnostics.state, "consent", false);
                CrashDiagnostics.clearQueue();
                CrashDiagnostics.saveState();
            }
        } else {
            synchronized (CrashDiagnostics.lock) {
                CrashDiagnostics.putSafely(CrashDiagnostics.state, "asked", true);
                CrashDiagnostics.putSafely(CrashDiagnostics.state, "consent", true);
                CrashDiagnostics.saveState();
            }
            CrashDiagnostics.scheduleFlush();
        }
    }
}
