/*
 * Keeps consent, the installation id and counters in state.json, and each report as an
 * event-N.json file in dataDir. enqueueReport numbers and writes reports under lock; scheduleFlush
 * starts at most one worker thread, whose syncWithServer gets a session, queues a leftover startup
 * marker and new exit records, then posts the queued files oldest first and deletes each one the
 * server accepts. Network calls run outside lock, so the crash handler and UI threads are not held
 * up by the server. application, dataDir and state must be set before any method here is used.
 */
package app.diagnostics.internal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * State and storage of the diagnostics module: consent, the report queue in dataDir and its upload
 * to the diagnostics server. All static state is guarded by lock.
 */
public final class CrashDiagnostics {
    public static final Object lock = new Object();
    public static Application application;
    public static File dataDir;
    /**
     * In-memory copy of state.json; the keys read and written here are consent, installation,
     * lastEvent and lastExit.
     */
    public static JSONObject state;
    /** What an earlier launch left in startup.json; empty when it reached a resumed activity. */
    public static JSONObject startupMarker;
    /**
     * Gates scheduleFlush and isCollectionActive; until it is true no worker thread is started.
     */
    public static boolean initialized;
    /**
     * While this is not "activity_resumed", every saveState also rewrites startup.json;
     * CrashHandler copies it into crash reports.
     */
    public static String startupPhase = "application_created";
    /** Given by the server on connect; null until then. */
    public static String sessionId;
    /**
     * Set under lock by scheduleFlush, so a call made while a worker is still pending starts none;
     * Launches.awaitFlush waits for it to turn false.
     */
    public static boolean flushScheduled;

    /** An empty object for a missing or unreadable file. */
    public static JSONObject readJsonFile(File file) {
        // Text that parses but is not a JSON object also throws JSONException and so also gives an
        // empty object.
        try (InputStream in = new FileInputStream(file)) {
            return new JSONObject(readText(in));
        } catch (IOException | JSONException unreadable) {
            return new JSONObject();
        }
    }

    public static void putSafely(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
            // Thrown only for a non-finite number, which no caller passes.
        }
    }

    /** Callers hold lock. Until an activity resumes, this launch's startup marker is written too. */
    public static void saveState() {
        // state.json is written first, so the counter is on disk before any event file that uses
        // it.
        writeFile(new File(dataDir, "state.json"), state.toString());
        // The marker's time is that of the latest save, and its phase is the latest phase reached
        // before any activity resumed.
        if (!"activity_resumed".equals(startupPhase)) {
            JSONObject marker = new JSONObject();
            putSafely(marker, "phase", startupPhase);
            putSafely(marker, "time", System.currentTimeMillis());
            writeFile(new File(dataDir, "startup.json"), marker.toString());
        }
    }

    public static void scheduleFlush() {
        synchronized (lock) {
            // The check and the set share one lock, so two threads calling at once start one
            // worker, not two.
            if (!initialized || flushScheduled) {
                return;
            }
            flushScheduled = true;
        }
        new Thread(new DiagnosticsWorker(), "av-diagnostics").start();
    }

    public static void showConsentDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Diagnostics")
                .setMessage("Send crash, startup-failure and exit reports to the diagnostics server? "
                        + "They hold an installation id, the error with its stack trace and the "
                        + "system's record of how the app exited.")
                .setPositiveButton("Allow", new ConsentClickListener(1))
                .setNegativeButton("Decline", new ConsentClickListener(0))
                .setNeutralButton("Send test report", new DiagnosticTestClickListener(activity))
                .show();
    }

    /** Callers hold lock. */
    public static void clearQueue() {
        // Only event files match the filter, so state.json and startup.json stay, and lastEvent is
        // not reset, so later reports keep rising numbers.
        for (File file : dataDir.listFiles(new EventFileFilter())) {
            file.delete();
        }
    }

    public static boolean isCollectionActive() {
        // sessionId is set only by syncWithServer after a successful connect, so this stays false
        // while the server is unreachable even with consent given.
        return initialized && state.optBoolean("consent") && sessionId != null;
    }

    public static JSONObject buildEvent(String type, String subtype, String session, long time) {
        JSONObject event = new JSONObject();
        putSafely(event, "type", type);
        putSafely(event, "subtype", subtype);
        putSafely(event, "session", session);
        putSafely(event, "time", time);
        // Every report carries the installation id from the state; session may be null, as for a
        // crash before the first connect.
        putSafely(event, "installation", state.optString("installation"));
        return event;
    }

    /** Callers hold lock. The counter lives in the state, so numbers keep rising across launches. */
    public static void enqueueReport(JSONObject event) {
        // optInt gives 0 for a missing key, so the first report of an installation is
        // event-1.json.
        int sequence = state.optInt("lastEvent") + 1;
        putSafely(state, "lastEvent", sequence);
        // The raised counter is saved before the event file is written, so a later launch never
        // reuses the number even if this write is lost.
        saveState();
        writeFile(new File(dataDir, "event-" + sequence + ".json"), event.toString());
    }

    /** Run by DiagnosticsWorker; an exception, such as the server being down, ends the flush. */
    public static void syncWithServer() throws IOException, JSONException {
        JSONObject hello = new JSONObject();
        String session;
        synchronized (lock) {
            // Without consent nothing is sent, not even the session request.
            if (!state.optBoolean("consent")) {
                return;
            }
            putSafely(hello, "installation", state.optString("installation"));
            session = sessionId;
        }
        // The session is requested once per process; later flushes reuse the stored id.
        if (session == null) {
            session = new JSONObject(post("session", hello)).getString("session");
        }
        File[] queued;
        synchronized (lock) {
            sessionId = session;
            // The marker is queued once and then nulled, so later flushes in the same process do
            // not report it again.
            if (startupMarker != null && startupMarker.length() > 0) {
                enqueueReport(buildEvent("startup", startupMarker.optString("phase"), session, startupMarker.optLong("time")));
            }
            startupMarker = null;
            // lastExit is a high-water mark: with records at 1000 and 2000 and lastExit 0, both
            // are queued and lastExit ends at 2000, so the next launch queues neither.
            long reportedUntil = state.optLong("lastExit");
            ActivityManager manager = application.getSystemService(ActivityManager.class);
            for (ApplicationExitInfo exit : ProcessExitReports.historicalExitReasons(manager, 0)) {
                if (exit.getTimestamp() > reportedUntil) {
                    JSONObject report = buildEvent("exit", String.valueOf(exit.getReason()), session, exit.getTimestamp());
                    putSafely(report, "status", exit.getStatus());
                    putSafely(report, "description", exit.getDescription());
                    // Math.max keeps the mark right whatever order the records come in.
                    putSafely(state, "lastExit", Math.max(state.optLong("lastExit"), exit.getTimestamp()));
                    enqueueReport(report);
                }
            }
            // A snapshot taken under lock; files queued after this wait for the next flush.
            queued = dataDir.listFiles(new EventFileFilter());
        }
        // Sent in order of modification time, not of sequence number, so the oldest file goes
        // first.
        Arrays.sort(queued, Comparator.comparingLong(new LastModifiedFunction()));
        for (File file : queued) {
            EventRecord record = new EventRecord();
            // The number comes from the digits in the name: "event-12.json" gives 12.
            record.sequence = Integer.parseInt(file.getName().replaceAll("\\D", ""));
            record.payload = readJsonFile(file);
            record.reportedMillis = System.currentTimeMillis();
            putSafely(record.payload, "sequence", record.sequence);
            putSafely(record.payload, "reported", record.reportedMillis);
            // A failed post throws, leaving this file and the rest of the queue on disk for a
            // later flush; the file is deleted only after a 200.
            post("events", record.payload);
            synchronized (lock) {
                file.delete();
            }
        }
    }

    /** Answers the reply's body; any answer but 200 is a failure. */
    private static String post(String path, JSONObject body) throws IOException {
        // The path is appended to the base as it stands, so the base must end with "/"; tests
        // point the property at a local server.
        URL url = new URL(System.getProperty("av.diagnostics.url", "https://portal.example/diagnostics/") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any other code, including other 2xx codes, is treated as failure.
            if (connection.getResponseCode() != 200) {
                throw new IOException("Diagnostics server answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return readText(in);
            }
        } finally {
            // Runs on success and failure alike, so no connection is left open.
            connection.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        // Bytes are collected first and decoded once, so a multi-byte character split across two
        // reads still decodes correctly.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A file that can't be written is dropped rather than raising a new error. */
    private static void writeFile(File file, String text) {
        // FileOutputStream truncates, so each write replaces the file's whole contents.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
