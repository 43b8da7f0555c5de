package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Stream helpers.
 */
public final class StreamCopy {
    private StreamCopy() {
    }

    /**
     * Tells whether a stream has nothing to read, without consuming any of it: a stream that
     * supports mark is peeked and reset, any other is asked for its available bytes. A null
     * stream is empty.
     */
    public static boolean isEmptyStream(final InputStream in) {
        if (in == null) {
            return true;
        }
        try {
            if (in.markSupported()) {
                in.mark(1);
                final boolean empty = in.read() == -1;
                in.reset();
                return empty;
            }
            return in.available() == 0;
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
