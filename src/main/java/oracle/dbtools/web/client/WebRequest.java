/*
 * Builds GET requests whose headers change only through a Builder working on a copy, then sends
 * them with one shared HttpClient and buffers the whole body into a WebResponse. Headers are added
 * in insertion order, after the method and URI are set.
 */
package oracle.dbtools.web.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An outgoing HTTP request: method, URI and headers. Changes go through {@link #modify()}.
 */
public final class WebRequest {
    /**
     * The header that carries the execution context id (ECID) of a call.
     */
    public static final String ECID_HEADER = "ECID";

    /**
     * One client, created when the class loads, serves every call of every request.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private final String method;
    private final URI uri;
    private final Map<String, String> headers;

    private WebRequest(String method, URI uri, Map<String, String> headers) {
        this.method = method;
        this.uri = uri;
        this.headers = Collections.unmodifiableMap(headers);
    }

    public static WebRequest get(URI uri) {
        return new WebRequest("GET", uri, new LinkedHashMap<>());
    }

    public Builder modify() {
        return new Builder(this);
    }

    /**
     * Sends the request and buffers the whole response body.
     */
    public WebResponse call() throws IOException, InterruptedException {
        // Requests go out with no body, whatever the method string; get(URI) gives "GET".
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).method(method, HttpRequest.BodyPublishers.noBody());
        headers.forEach(request::header);
        HttpResponse<byte[]> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        return new WebResponse(response.statusCode(), response.body());
    }

    public static final class Builder {
        private final WebRequest original;
        private final Map<String, String> headers;

        private Builder(WebRequest original) {
            this.original = original;
            // Works on a copy of the headers, so changing the builder leaves the original request
            // as it was.
            this.headers = new LinkedHashMap<>(original.headers);
        }

        public Builder ecid(String ecid) {
            // Overwrites any earlier ECID value, since the map keeps one value per header name.
            headers.put(ECID_HEADER, ecid);
            return this;
        }

        public WebRequest build() {
            return new WebRequest(original.method, original.uri, headers);
        }
    }
}
