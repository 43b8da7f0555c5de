package oracle.dbtools.web.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The status and buffered body of a {@link WebRequest} call.
 */
public final class WebResponse {
    private final int status;
    private final byte[] body;

    WebResponse(int status, byte[] body) {
        this.status = status;
        this.body = body;
    }

    public int status() {
        return status;
    }

    /**
     * A stream over the held body bytes.
     */
    public InputStream body() {
        return new ByteArrayInputStream(body);
    }
}
