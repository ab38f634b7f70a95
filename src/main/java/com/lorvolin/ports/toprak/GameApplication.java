package com.lorvolin.ports.toprak;

import android.app.Application;

import app.diagnostics.DiagnosticsLifecycle;

/** The application named in the manifest: the one place that starts the diagnostics module. */
public final class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DiagnosticsLifecycle.init(this);
    }
}
