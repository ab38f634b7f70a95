package stubs.engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import com.lorvolin.ports.toprak.GameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the game engine's natives of GameActivity: the lifecycle calls go through to
 * Activity's own; every other native stays the no-op that Robolectric makes of it.
 */
@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle bundle) {
        reflector(ActivityLifecycle.class, realActivity).onCreate(bundle);
    }

    @Implementation
    protected void onResume() {
        reflector(ActivityLifecycle.class, realActivity).onResume();
    }

    @Implementation
    protected void onPause() {
        reflector(ActivityLifecycle.class, realActivity).onPause();
    }

    @Implementation
    protected void onDestroy() {
        reflector(ActivityLifecycle.class, realActivity).onDestroy();
    }

    /** Activity's own lifecycle methods, which the natives would call as super. */
    @ForType(Activity.class)
    interface ActivityLifecycle {
        @Direct
        void onCreate(Bundle bundle);

        @Direct
        void onResume();

        @Direct
        void onPause();

        @Direct
        void onDestroy();
    }
}
