/*
 * Drives the module end to end under Robolectric: each test starts a local DiagnosticsServer,
 * points av.diagnostics.url at it and opens LauncherActivity, whose first launch shows the consent
 * dialog. The helpers tap dialog buttons and then wait for the worker, list the local queue, read
 * back what the server stored, and raise a crash through the installed default handler. Launches
 * resets static state after each test, and relaunch within a test starts the module again on the
 * same files, as a new process would.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import app.diagnostics.internal.CrashDiagnostics;
import app.diagnostics.internal.EventFileFilter;

import com.lorvolin.ports.toprak.LauncherActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.DiagnosticsServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public HttpServer server;
    public LauncherActivity launcher;

    @Before
    public void startServerAndLauncher() throws Exception {
        // Port 0 lets the system pick a free port; the server stores reports in the temporary
        // folder.
        server = DiagnosticsServer.start(new InetSocketAddress("127.0.0.1", 0), folder.getRoot());
        // Ends with "/" because post appends the path straight to this base.
        System.setProperty("av.diagnostics.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The first launch of a test shows the consent dialog that choose taps.
        launcher = Robolectric.setupActivity(LauncherActivity.class);
    }

    @After
    public void stop() throws InterruptedException {
        server.stop(0);
        Launches.endProcess();
    }

    /** Taps a button of the latest dialog, opening it from the Diagnostics button when it is gone. */
    public void choose(int button) throws InterruptedException {
        // A choice dismisses the dialog, so a second choice in one test first reopens it through
        // the launcher's button.
        if (!ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            launcher.findViewById(android.R.id.content).findViewWithTag("av-diagnostics-button").performClick();
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs what the click posted to the main looper before waiting for the worker.
        shadowOf(Looper.getMainLooper()).idle();
        Launches.awaitFlush();
    }

    public static String[] queued() {
        return CrashDiagnostics.dataDir.list(new EventFileFilter());
    }

    /** "type/subtype" of each report that the server stored, in the order it took them. */
    public List<String> received() {
        List<String> reports = new ArrayList<>();
        // The server names files report-1, report-2 and so on in arrival order; the loop stops at
        // the first missing number.
        for (int i = 1; new File(folder.getRoot(), "report-" + i + ".json").exists(); i++) {
            JSONObject report = CrashDiagnostics.readJsonFile(new File(folder.getRoot(), "report-" + i + ".json"));
            reports.add(report.optString("type") + "/" + report.optString("subtype"));
        }
        return reports;
    }

    public static void crash(String message) {
        // The handler is called directly rather than by throwing, so the test thread goes on
        // running after the "crash".
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(message));
    }

    @Test
    public void allowSavesConsentConnectsAndEndsTheDialog() throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        choose(DialogInterface.BUTTON_POSITIVE);
        JSONObject state = CrashDiagnostics.readJsonFile(new File(CrashDiagnostics.dataDir, "state.json"));
        assertTrue(state.getBoolean("asked") && state.getBoolean("consent"));
        assertNotNull(CrashDiagnostics.sessionId);
        Robolectric.setupActivity(LauncherActivity.class);
        // A second launcher after a choice opens no new dialog: the latest one is still the first.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void declineSavesRefusalEmptiesTheQueueAndStopsCrashReports() throws Exception {
        choose(DialogInterface.BUTTON_POSITIVE);
        crash("queued before declining");
        // With consent given, the crash is queued locally as one event file.
        assertEquals(1, queued().length);
        choose(DialogInterface.BUTTON_NEGATIVE);
        JSONObject state = CrashDiagnostics.readJsonFile(new File(CrashDiagnostics.dataDir, "state.json"));
        assertTrue(state.getBoolean("asked"));
        assertFalse(state.getBoolean("consent"));
        // Declining empties the queue, and the next crash is not written because CrashHandler
        // checks consent.
        assertEquals(0, queued().length);
        crash("not written");
        assertEquals(0, queued().length);
        Robolectric.setupActivity(LauncherActivity.class);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void testReportNeedsConsentAndAConnectionThenReachesTheServer() throws Exception {
        choose(DialogInterface.BUTTON_NEUTRAL);
        // Before consent the test report is refused with this toast and nothing is queued.
        assertEquals("Enable diagnostics and allow a moment to connect", ShadowToast.getTextOfLatestToast());
        assertEquals(0, queued().length);
        choose(DialogInterface.BUTTON_POSITIVE);
        choose(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Test report queued", ShadowToast.getTextOfLatestToast());
        // After Allow and the connect, the test report is uploaded and the queue is empty again.
        assertEquals(Arrays.asList("diagnostic/manual"), received());
        assertEquals(0, queued().length);
    }

    /** Previous default handler, recording what it is handed. */
    public static final class RecordingHandler implements Thread.UncaughtExceptionHandler {
        public Throwable handed;

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            handed = error;
        }
    }

    @Test
    public void crashIsQueuedHandedOnAndUploadedByTheNextStart() throws Exception {
        RecordingHandler previous = new RecordingHandler();
        // Set before relaunch, so init wraps this handler and it becomes CrashHandler.previous.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        Launches.relaunch();
        choose(DialogInterface.BUTTON_POSITIVE);
        crash("boom");
        assertEquals("boom", previous.handed.getMessage());
        JSONObject report = CrashDiagnostics.readJsonFile(new File(CrashDiagnostics.dataDir, queued()[0]));
        assertEquals("crash", report.getString("type"));
        assertTrue(report.getString("stackTrace").contains("IllegalStateException: boom"));
        // The crash is only queued; the upload waits for the next launch's flush.
        assertTrue(received().isEmpty());
        Launches.relaunch();
        assertTrue(received().contains("crash/java.lang.IllegalStateException"));
    }

    @Test
    public void launchThatNeverResumedIsReportedOnceByTheNextLaunch() throws Exception {
        choose(DialogInterface.BUTTON_POSITIVE);
        // The launcher of the test resumed, so this relaunch finds no leftover marker, but its own
        // launch never resumes and leaves one.
        Launches.relaunch();
        assertTrue(received().isEmpty());
        Launches.relaunch();
        CrashDiagnostics.scheduleFlush();
        Launches.awaitFlush();
        // The marker from the launch that never resumed is reported exactly once.
        assertEquals(Arrays.asList("startup/application_created"), received());
    }

    @Test
    public void recordedExitsAreReportedOnceEach() throws Exception {
        ActivityManager manager = getApplication().getSystemService(ActivityManager.class);
        // Two exit records, at 1000 and 2000 ms, exist before consent is given.
        for (int reason = 1; reason <= 2; reason++) {
            shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                    .setReason(reason).setStatus(7).setDescription("exit " + reason).setTimestamp(1000L * reason).build());
        }
        choose(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, received().size());
        assertTrue(received().containsAll(Arrays.asList("exit/1", "exit/2")));
        Launches.relaunch();
        // After relaunch lastExit is 2000, so neither exit is sent again.
        assertEquals(2, received().size());
    }

    @Test
    public void serverDownKeepsTheQueueUntilItIsUpThenSendsOldestFirst() throws Exception {
        int port = server.getAddress().getPort();
        // With the server down, the session request fails and every report stays queued.
        server.stop(0);
        choose(DialogInterface.BUTTON_POSITIVE);
        crash("first");
        Launches.relaunch();
        crash("second");
        // event-2 is back-dated, so the modification-time order sends it before event-1 despite
        // its higher number.
        new File(CrashDiagnostics.dataDir, "event-2.json").setLastModified(1000L);
        CrashDiagnostics.scheduleFlush();
        Launches.awaitFlush();
        assertEquals(2, queued().length);
        // Restarted on the same port because the URL property still names it.
        server = DiagnosticsServer.start(new InetSocketAddress("127.0.0.1", port), folder.getRoot());
        CrashDiagnostics.scheduleFlush();
        Launches.awaitFlush();
        assertEquals(0, queued().length);
        assertEquals("second", CrashDiagnostics.readJsonFile(new File(folder.getRoot(), "report-1.json")).getString("message"));
        assertEquals(2, received().size());
    }
}
