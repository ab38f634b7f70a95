/*
 * endProcess first waits for any worker, so none still reads the fields it clears, then resets
 * every static field of CrashDiagnostics and restores the handler that CrashHandler wrapped.
 * relaunch then runs init again and waits for any flush that init starts.
 */
package app.diagnostics;

import app.diagnostics.internal.CrashDiagnostics;
import app.diagnostics.internal.CrashHandler;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static state between tests: this puts the module back as a new process has it,
 * and starts the app again on the same files.
 */
final class Launches {
    static void awaitFlush() throws InterruptedException {
        while (true) {
            // Polls every 10 ms under lock and returns at once when no flush was scheduled.
            synchronized (CrashDiagnostics.lock) {
                if (!CrashDiagnostics.flushScheduled) {
                    return;
                }
            }
            Thread.sleep(10);
        }
    }

    static void endProcess() throws InterruptedException {
        awaitFlush();
        CrashDiagnostics.application = null;
        CrashDiagnostics.dataDir = null;
        CrashDiagnostics.state = null;
        CrashDiagnostics.startupMarker = null;
        CrashDiagnostics.initialized = false;
        CrashDiagnostics.startupPhase = "application_created";
        CrashDiagnostics.sessionId = null;
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(((CrashHandler) Thread.getDefaultUncaughtExceptionHandler()).previous);
        }
    }

    static void relaunch() throws InterruptedException {
        endProcess();
        DiagnosticsLifecycle.init(RuntimeEnvironment.getApplication());
        awaitFlush();
    }
}
