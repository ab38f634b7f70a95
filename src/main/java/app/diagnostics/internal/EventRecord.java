/*
 * Plain mutable holder for one event: its sequence number, creation and report times, type and
 * JSON payload.
 */
package app.diagnostics.internal;

import org.json.JSONObject;

public final class EventRecord {
    public int sequence;
    public long createdMillis;
    public long reportedMillis;
    public String eventType;
    public JSONObject payload;
}
