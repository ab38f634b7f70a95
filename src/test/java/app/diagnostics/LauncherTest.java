package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import app.diagnostics.internal.CrashDiagnostics;
import app.diagnostics.internal.CrashHandler;

import com.lorvolin.ports.toprak.GameActivity;
import com.lorvolin.ports.toprak.LauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @After
    public void endProcess() throws InterruptedException {
        Launches.endProcess();
    }

    @Test
    public void startSetsUpStorageAndCrashHandlerAndKeepsTheInstallationId() throws Exception {
        // init has already run for the test application, so the state file and its installation id
        // exist before the test body.
        File state = new File(getApplication().getNoBackupFilesDir(), "av-diagnostics/state.json");
        String installation = CrashDiagnostics.readJsonFile(state).getString("installation");
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        Launches.relaunch();
        // The installation id survives a relaunch on the same files.
        assertEquals(installation, CrashDiagnostics.readJsonFile(state).getString("installation"));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void everyActivityGetsEnglishResources() {
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        Activity game = Robolectric.setupActivity(GameActivity.class);
        for (Context context : new Context[] {getApplication(), launcher, game}) {
            // Despite the French qualifiers, the application and both activities report English.
            assertEquals("en", context.getResources().getConfiguration().getLocales().get(0).getLanguage());
        }
    }

    @Test
    public void launcherShowsButtonOnceDialogHookAndDelayedToast() {
        File startup = new File(CrashDiagnostics.dataDir, "startup.json");
        assertTrue(startup.exists());
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        // startup.json exists until the launcher resumes and is gone afterwards.
        assertFalse(startup.exists());
        assertNotNull(controller.get().findViewById(android.R.id.content).findViewWithTag("av-diagnostics-button"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, ShadowLog.getLogsForTag("LauncherHooks").size());
        // The toast is not shown at once; it appears only after the looper is advanced 700 ms.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("Diagnostics available from the launcher", ShadowToast.getTextOfLatestToast());

        ViewGroup root = controller.get().findViewById(android.R.id.content);
        int children = root.getChildCount();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A pause and resume adds no second button and shows no second toast, but calls the hook
        // again.
        assertEquals(children, root.getChildCount());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, ShadowLog.getLogsForTag("LauncherHooks").size());
    }

    @Test
    public void diagnosticsButtonReopensTheDialogAfterAChoice() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining dismisses the dialog; the button then opens a new one.
        assertFalse(first.isShowing());
        launcher.findViewById(android.R.id.content).findViewWithTag("av-diagnostics-button").performClick();
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void gameActivityRunsItsLifecycleOnTheEngineStandIn() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup().pause().stop().destroy();
        assertTrue(game.get().isDestroyed());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void badgeIsARedCircleWithWhiteLetters() {
        Bitmap badge = DiagnosticsLifecycle.badge();
        // The test expects a 192 by 192 bitmap with a transparent corner, its red at the top
        // centre and some white pixels across the middle row.
        assertEquals(192, badge.getWidth());
        assertEquals(192, badge.getHeight());
        assertEquals(0xFFE51D40, badge.getPixel(96, 10));
        assertEquals(0, badge.getPixel(1, 1));
        int white = 0;
        for (int x = 40; x < 152; x++) {
            white += badge.getPixel(x, 96) == 0xFFFFFFFF ? 1 : 0;
        }
        assertTrue(white > 0);
    }

    @Test
    public void colorTurnsOrangeToRedAndKeepsOthers() {
        assertEquals(0x809F233BL << 32, DiagnosticsLifecycle.color(0x80FF8000L << 32));
        assertEquals(0xFFC74359L << 32, DiagnosticsLifecycle.color(0xFFFFC800L << 32));
        // A value whose low 32 bits are not zero comes back unchanged, even though its upper bits
        // match an input changed in the first case.
        assertEquals((0xFFFF8000L << 32) | 1, DiagnosticsLifecycle.color((0xFFFF8000L << 32) | 1));
        assertEquals(0xFF2060FFL << 32, DiagnosticsLifecycle.color(0xFF2060FFL << 32));
    }

    @Test
    public void siteOpensThePortalInANewTaskAndSwallowsAFailure() {
        DiagnosticsLifecycle.site(getApplication());
        Intent intent = shadowOf(getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://portal.example/", intent.getDataString());
        // FLAG_ACTIVITY_NEW_TASK is required because the context passed is the application, not an
        // activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // With this set, starting an intent that no activity handles throws, so the second call
        // checks that site swallows the failure.
        shadowOf(getApplication()).checkActivities(true);
        DiagnosticsLifecycle.site(getApplication());
    }
}
