/*
 * Turns a File into its last-modified time as a long key, for example for ordering files by age.
 */
package app.diagnostics.internal;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LastModifiedFunction implements ToLongFunction<File> {
    @Override
    public long applyAsLong(File value) {
        // A missing file yields 0.
        return value.lastModified();
    }
}
