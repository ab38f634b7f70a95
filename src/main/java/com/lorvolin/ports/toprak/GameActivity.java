/*
 * Game activity whose behaviour is almost all in native code. The constructor calls native i$0.
 * The lifecycle, focus, key and motion dispatch, and surface callbacks are all declared native, so
 * the Java class only fixes their signatures. The activity is also the SurfaceHolder.Callback for
 * its own surface. The public Source, Map and ready fields are never assigned in Java, so anything
 * they hold comes from outside this class.
 */
package com.lorvolin.ports.toprak;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Map;

import unnamed.BaseActivity;
import unnamed.Config;
import unnamed.GameEvent;
import unnamed.Source;

public final class GameActivity extends BaseActivity implements SurfaceHolder.Callback {
    public static final int INITIAL_STATE = 0;

    public Source videoSource;
    public Source audioSource;
    public Source inputSource;
    public Map settings;
    public boolean ready;

    public GameActivity() {
        // Runs during construction, before onCreate. If no native implementation of i$0 is linked
        // by then, creating the activity throws UnsatisfiedLinkError.
        i$0();
    }

    private final native void i$0();

    @Override
    public final native void onCreate(Bundle bundle);

    @Override
    public final native void onResume();

    @Override
    public final native void onPause();

    @Override
    public final native void onDestroy();

    @Override
    public final native void onWindowFocusChanged(boolean hasFocus);

    @Override
    public final native boolean dispatchKeyEvent(KeyEvent event);

    @Override
    public final native boolean dispatchGenericMotionEvent(MotionEvent event);

    @Override
    public final native void surfaceCreated(SurfaceHolder holder);

    @Override
    public final native void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

    @Override
    public final native void surfaceDestroyed(SurfaceHolder holder);

    public final native boolean Illl();

    public final native void Ill1();

    public final native void IlIl(int state, Config config);

    public final native void IlII(GameEvent event, Config input, int displayId);

    public final native void IlI1(GameEvent event);

    public final native void Il1I(boolean running);

    public final native void II1l(String name, Config input, int displayId);

    public final native void II11(boolean stereo, boolean paused, Config config, int sampleRate);

    /**
     * Static, unlike every other native method here, so it takes the target activity as an
     * explicit argument.
     */
    public static final native void IllI(long handle, GameActivity target, Handler worker);
}
