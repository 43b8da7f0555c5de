package oracle.dbtools.common.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Text encoding defaults.
 */
public final class Text {
    private Text() {
    }

    /**
     * @return the encoding used when none is given: "UTF-8"
     */
    public static String defaultEncoding() {
        return StandardCharsets.UTF_8.name();
    }

    /**
     * @return a reader decoding the stream with the default encoding
     */
    public static Reader reader(final InputStream in) {
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }
}
