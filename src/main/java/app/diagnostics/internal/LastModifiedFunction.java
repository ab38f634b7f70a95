package app.diagnostics.internal;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LastModifiedFunction implements ToLongFunction {
    @Override
    public long applyAsLong(Object value) {
        // Raw ToLongFunction: a non-File argument throws ClassCastException, and a missing file
        // yields 0.
        return ((File) value).lastModified();
    }
}
