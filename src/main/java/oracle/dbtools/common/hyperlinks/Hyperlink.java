package oracle.dbtools.common.hyperlinks;

import java.net.URI;

/**
 * A link to a target URI.
 */
public final class Hyperlink {
    private final URI href;

    public Hyperlink(URI href) {
        this.href = href;
    }

    public URI href() {
        return href;
    }
}
