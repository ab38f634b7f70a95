/*
 * Sets up crash diagnostics, forces an English locale and adds a diagnostics entry point to the
 * launcher screen. init fills CrashDiagnostics' shared static state under CrashDiagnostics.lock,
 * but only in the process named apk.lorvolin.blasphemous2 and only while
 * CrashDiagnostics.application is still null. It then puts a CrashHandler in front of the previous
 * default uncaught-exception handler. On every call, init also applies English and registers a new
 * instance of this class as a lifecycle callback. That callback re-applies English before each
 * activity is created and does the startup bookkeeping and launcher decoration on resume. badge,
 * color and site are standalone helpers that touch no shared state.
 */
package app.diagnostics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.avm.hooks.LauncherHooks;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import app.diagnostics.internal.CrashDiagnostics;
import app.diagnostics.internal.CrashHandler;
import app.diagnostics.internal.DiagnosticsButtonListener;
import app.diagnostics.internal.ShowToastTask;

/**
 * Each init call registers its own instance, so launchHandled is tracked per registered instance,
 * not per process.
 */
public final class DiagnosticsLifecycle implements Application.ActivityLifecycleCallbacks {
    /**
     * Becomes true on the first resume of the toprak LauncherActivity, so the delayed toast is
     * posted only once for this callback instance.
     */
    public boolean launchHandled;

    /**
     * Works on a copy of the current Configuration, replaces its locale list with English only,
     * and pushes it back with the existing display metrics. Strings resolved through this
     * wrapper's Resources afterwards come out in English.
     */
    public static void forceEnglishLocale(ContextWrapper wrapper) {
        Resources resources = wrapper.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocales(new LocaleList(Locale.ENGLISH));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Draws a 192x192 image: a red disc of radius 94 centred at (96,96) with bold white "AV" text.
     * The baseline is 96 - (descent + ascent) / 2, so the glyphs' vertical middle sits on y=96;
     * with ascent -72 and descent 18 the baseline is 96 + 27 = 123.
     */
    public static Bitmap badge() {
        Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFE51D40);
        canvas.drawCircle(96f, 96f, 94f, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        paint.setTextSize(78f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("AV", 96f, 96f - ((paint.descent() + paint.ascent()) / 2f), paint);
        return bitmap;
    }

    /** Replaces orange-ish packed colors (with an empty low word) by a fixed red tone, keeping alpha. */
    public static long color(long token) {
        // Only a token whose low 32 bits are all zero is read as a packed ARGB color in its high
        // word; any other token is returned as is.
        if ((token & 0xFFFFFFFFL) != 0L) return token;
        int argb = (int) (token >>> 32);
        int r = (argb >>> 16) & 255, g = (argb >>> 8) & 255, b = argb & 255;
        // The test picks warm tones. For 0xFFFF9800 the channels are r=255, g=152, b=0, and every
        // condition holds (r-b=255). Since g is not above 195, the result keeps alpha FF and takes
        // 0x9F233B.
        if (r > 150 && g > 90 && g < r && b < 160 && r - b > 65) {
            // Greens above 195 map to 0xC74359 instead. Shifting back left by 32 leaves the low
            // word zero, the same format the input had.
            return ((long) ((argb & 0xFF000000) | (g > 195 ? 0xC74359 : 0x9F233B))) << 32;
        }
        return token;
    }

    public static void init(Application application) {
        // The null check makes any repeated init skip this whole block, while the locale setup and
        // callback registration below still run on every call.
        if (CrashDiagnostics.application == null && "apk.lorvolin.blasphemous2".equals(Application.getProcessName())) {
            CrashDiagnostics.application = application;
            CrashDiagnostics.dataDir = new File(application.getNoBackupFilesDir(), "av-diagnostics");
            // mkdirs returns false when the directory already exists, which is the usual case
            // after the first launch; the result is not checked.
            CrashDiagnostics.dataDir.mkdirs();
            // Other code that also holds CrashDiagnostics.lock sees state and startupMarker only
            // after both files are read and the installation id is in place.
            synchronized (CrashDiagnostics.lock) {
                CrashDiagnostics.state = CrashDiagnostics.readJsonFile(new File(CrashDiagnostics.dataDir, "state.json"));
                CrashDiagnostics.startupMarker = CrashDiagnostics.readJsonFile(new File(CrashDiagnostics.dataDir, "startup.json"));
                // The installation id is generated only when missing and saved by saveState, so it
                // stays the same across launches while state.json survives.
                if (!CrashDiagnostics.state.has("installation")) {
                    CrashDiagnostics.putSafely(CrashDiagnostics.state, "installation", UUID.randomUUID().toString());
                }
                CrashDiagnostics.initialized = true;
                CrashDiagnostics.saveState();
            }
            // The handler that was installed before is handed to CrashHandler, which becomes the
            // process-wide default in its place.
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous));
            CrashDiagnostics.scheduleFlush();
        }
        // Sets both the JVM default locale and the Application's resources, so Locale-based
        // formatting and resource lookups both use English.
        Locale.setDefault(Locale.ENGLISH);
        forceEnglishLocale(application);
        application.registerActivityLifecycleCallbacks(new DiagnosticsLifecycle());
    }

    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        // Runs before the activity's onCreate, so its resources already resolve English strings
        // when the layout is built.
        forceEnglishLocale(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Reaching a resumed activity counts as getting through startup, so the phase is recorded
        // here and startup.json is deleted below.
        CrashDiagnostics.startupPhase = "activity_resumed";
        // dataDir is set only by the diagnostics branch of init, so outside that process this
        // whole block is skipped.
        if (CrashDiagnostics.dataDir != null) {
            new File(CrashDiagnostics.dataDir, "startup.json").delete();
            CrashDiagnostics.scheduleFlush();
            // Matches any activity class whose name ends in LauncherActivity, not only the toprak
            // one checked further down.
            if (activity.getClass().getName().endsWith("LauncherActivity")) {
                ViewGroup root = activity.findViewById(android.R.id.content);
                // The tag lookup stops repeated resumes from stacking several buttons on the same
                // content view.
                if (root != null && root.findViewWithTag("av-diagnostics-button") == null) {
                    TextView button = new TextView(activity);
                    button.setTag("av-diagnostics-button");
                    button.setText("Diagnostics");
                    button.setTextColor(0xFFDEDBE4);
                    button.setTextSize(12f);
                    button.setPadding(12, 8, 12, 8);
                    button.setOnClickListener(new DiagnosticsButtonListener(activity));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    // Converts 24 dp to pixels; at density 2.75 that is (int) 66.0 = 66 px.
                    params.topMargin = (int) (24 * activity.getResources().getDisplayMetrics().density);
                    root.addView(button, params);
                    // The dialog opens by itself only when the button was just added and state has
                    // no true "asked" flag.
                    if (!CrashDiagnostics.state.optBoolean("asked")) {
                        CrashDiagnostics.showConsentDialog(activity);
                    }
                }
            }
        }
        // Exact class-name match. The hook runs on every resume of this launcher, while the toast
        // runs only once per callback instance.
        if (activity.getClass().getName().equals("com.lorvolin.ports.toprak.LauncherActivity")) {
            LauncherHooks.onLauncherResumed(activity);
            if (!launchHandled) {
                launchHandled = true;
                // Posted 700 ms later on the main looper, and the task holds on to the activity
                // until it runs.
                new Handler(Looper.getMainLooper()).postDelayed(new ShowToastTask(activity), 700L);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * NEW_TASK lets the intent start from a non-activity context. When nothing can handle the
     * intent, the resulting ActivityNotFoundException is a RuntimeException and is swallowed here.
     */
    public static void site(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) {
        }
    }
}
