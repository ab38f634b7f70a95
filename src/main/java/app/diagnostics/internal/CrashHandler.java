package app.diagnostics.internal;

import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Queues a crash report, when consent is given, before handing the exception on. */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        synchronized (CrashDiagnostics.lock) {
            // Installed only after init, so state is loaded. Written at once: the process may die as
            // soon as the previous handler runs.
            if (CrashDiagnostics.state.optBoolean("consent")) {
                JSONObject crash = CrashDiagnostics.buildEvent("crash", error.getClass().getName(), CrashDiagnostics.sessionId, System.currentTimeMillis());
                StringWriter trace = new StringWriter();
                error.printStackTrace(new PrintWriter(trace));
                CrashDiagnostics.putSafely(crash, "message", error.getMessage());
                CrashDiagnostics.putSafely(crash, "stackTrace", trace.toString());
                CrashDiagnostics.putSafely(crash, "thread", thread.getName());
                CrashDiagnostics.putSafely(crash, "startupPhase", CrashDiagnostics.startupPhase);
                CrashDiagnostics.enqueueReport(crash);
            }
        }
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
