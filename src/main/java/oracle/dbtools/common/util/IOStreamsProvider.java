package oracle.dbtools.common.util;

import java.io.InputStream;

/**
 * Supplies common streams.
 */
public final class IOStreamsProvider {
    private static final IOStreamsProvider INSTANCE = new IOStreamsProvider();

    private IOStreamsProvider() {
    }

    public static IOStreamsProvider getInstance() {
        return INSTANCE;
    }

    /**
     * @return a new stream with no bytes
     */
    public InputStream emptyStream() {
        return InputStream.nullInputStream();
    }
}
