/*
 * Accepts names of the form event-*.json, such as event-12.json, whatever the directory.
 */
package app.diagnostics.internal;

import java.io.File;
import java.io.FilenameFilter;

public final class EventFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith("event-") && name.endsWith(".json");
    }
}
