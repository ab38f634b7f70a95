/*
 * Launcher screen whose create, new-intent, resume and focus handling are all native; the empty
 * constructor does no setup of its own. DiagnosticsLifecycle finds this class by its full name on
 * resume to run the launcher hook and the one-time toast.
 */
package com.lorvolin.ports.toprak;

import android.content.Intent;
import android.os.Bundle;

import unnamed.BaseActivity;

public final class LauncherActivity extends BaseActivity {
    public static final int DEFAULT_FLAGS = 0;

    public LauncherActivity() {
    }

    @Override
    public final native void onCreate(Bundle bundle);

    @Override
    public final native void onNewIntent(Intent intent);

    @Override
    public final native void onResume();

    @Override
    public final native void onWindowFocusChanged(boolean hasFocus);

    public final native void II1l(Intent launchIntent);
}
