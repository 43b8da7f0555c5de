package oracle.dbtools.common.util;

import java.net.URI;

/**
 * URI helpers.
 */
public final class URIs {
    private URIs() {
    }

    /**
     * @throws IllegalArgumentException when the text is not a URI
     */
    public static URI create(final String uri) {
        return URI.create(uri);
    }
}
