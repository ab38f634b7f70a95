/*
 * Runs one server sync and swallows any Throwable. It then clears flushScheduled under the lock,
 * even when the sync failed.
 */
package app.diagnostics.internal;

public final class DiagnosticsWorker implements Runnable {
    @Override
    public void run() {
        try {
            CrashDiagnostics.syncWithServer();
        } catch (Throwable ignored) {
        }
        synchronized (CrashDiagnostics.lock) {
            CrashDiagnostics.flushScheduled = false;
        }
    }
}
