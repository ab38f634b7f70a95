package stubs.engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;

import com.lorvolin.ports.toprak.LauncherActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the game engine's natives of LauncherActivity: onCreate and onResume go through to
 * Activity's own; every other native stays the no-op that Robolectric makes of it.
 */
@Implements(LauncherActivity.class)
public class ShadowLauncherActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle bundle) {
        reflector(ShadowGameActivity.ActivityLifecycle.class, realActivity).onCreate(bundle);
    }

    @Implementation
    protected void onResume() {
        reflector(ShadowGameActivity.ActivityLifecycle.class, realActivity).onResume();
    }
}
