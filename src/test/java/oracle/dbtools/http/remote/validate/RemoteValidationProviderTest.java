/*
 * Runs RemoteValidationProvider against a local HTTP server that records each request's raw query
 * and ECID_HEADER value. The server answers with a status and body that the test thread can change
 * between calls. The tests cover constraints cached per server name and identifier, failures that
 * are logged and not cached, query encoding, and a null answer when there is no configuration or
 * link.
 */
package oracle.dbtools.http.remote.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.web.client.WebRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RemoteValidationProviderTest {
    private HttpServer server;
    /**
     * Both fields are volatile because the handler reads them on server threads while the test
     * thread changes them between calls.
     */
    private volatile int status = 200;
    private volatile String body = "{\"tenant\":\"t1\",\"valid\":true}";
    /**
     * Copy-on-write lists let the server threads append while the test thread reads.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private final List<String> ecids = new CopyOnWriteArrayList<>();
    private final List<Throwable> logged = new ArrayList<>();
    private final Log log = logged::add;

    @BeforeEach
    void startValidateService() throws IOException {
        // Port 0 lets the system pick a free port; configuration() reads the chosen port back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/validate", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            ecids.add(exchange.getRequestHeaders().getFirst(WebRequest.ECID_HEADER));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which is used for an empty
            // body; otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopValidateService() {
        server.stop(0);
    }

    private RemoteConfiguration configuration(String path) {
        return new RemoteConfiguration(new Hyperlink(
                URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path)));
    }

    private RemoteValidationProvider provider(RemoteConfiguration conf) {
        return new RemoteValidationProvider(new RemoteHostValidationCaches(conf, log), conf);
    }

    private static HttpServletRequest request(String serverName, Map<String, String> parameters) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getServerName":
                            return serverName;
                        case "getAttribute":
                            // Only the VALIDATION_PARAMETERS attribute gets an answer. Boolean and
                            // int methods return false and 0, because returning null for a
                            // primitive return type would make the proxy throw.
                            return RemoteValidationProvider.VALIDATION_PARAMETERS.equals(args[0]) ? parameters : null;
                        default:
                            return method.getReturnType() == boolean.class ? false
                                    : method.getReturnType() == int.class ? 0 : null;
                    }
                });
    }

    @Test
    void asksTheServiceOncePerServerNameAndIdentifier() {
        RemoteValidationProvider prov = provider(configuration("/validate"));
        Map<String, String> params = Map.of("tenant", "t1");

        AuthorizationConstraint first = prov.authorizationConstraint(request("a.test", params));
        assertInstanceOf(RemoteValidationConstraint.class, first);
        // The first call reaches the service and returns a real constraint rather than the shared
        // internal-error one. Its query is the parameter map, and the request carries a non-empty
        // ECID value.
        assertNotSame(RemoteValidationConstraint.REMOTE_VALIDATION_INTERNAL_ERROR, first);
        assertEquals(List.of("tenant=t1"), queries);
        assertFalse(ecids.get(0).isEmpty());

        // The same server name with a new but equal map hits the cache: the same instance comes
        // back and no second query is sent.
        assertSame(first, prov.authorizationConstraint(request("a.test", Map.of("tenant", "t1"))));
        assertEquals(1, queries.size());

        // A different server name is a separate cache key, so the service is asked again, this
        // time with a different ECID value.
        assertNotSame(first, prov.authorizationConstraint(request("b.test", params)));
        assertEquals(2, queries.size());
        assertNotEquals(ecids.get(0), ecids.get(1));
        assertEquals(List.of(), logged);
    }

    @Test
    void failuresGiveTheInternalErrorAndAreNotCached() {
        RemoteValidationProvider prov = provider(configuration("/validate"));
        HttpServletRequest req = request("a.test", Map.of("tenant", "t1"));

        // A 500 reply gives the internal-error constraint. An ExecutionException is logged whose
        // cause carries httpStatus 500.
        status = 500;
        assertSame(RemoteValidationConstraint.REMOTE_VALIDATION_INTERNAL_ERROR, prov.authorizationConstraint(req));
        ExecutionException e = assertInstanceOf(ExecutionException.class, logged.get(0));
        assertEquals(500, assertInstanceOf(RemoteValidationException.class, e.getCause()).httpStatus);

        status = 200;
        // A 200 reply with an unparsable body sends a second query, which shows that the earlier
        // failure was not cached; this failure is logged with an IOException as its cause.
        body = "not json";
        assertSame(RemoteValidationConstraint.REMOTE_VALIDATION_INTERNAL_ERROR, prov.authorizationConstraint(req));
        assertEquals(2, queries.size());
        assertInstanceOf(IOException.class, logged.get(1).getCause());
    }

    @Test
    void linkQueryIsKeptAndParametersAreEncoded() {
        provider(configuration("/validate?v=1")).authorizationConstraint(request("a.test", Map.of("tenant", "a b&c")));
        // The link's own v=1 comes first. The space is encoded as + and the & as %26, so the value
        // stays one parameter.
        assertEquals(List.of("v=1&tenant=a+b%26c"), queries);
    }

    @Test
    void noConfigurationOrNoLinkAnswersNull() {
        HttpServletRequest req = request("a.test", Map.of("tenant", "t1"));
        assertNull(provider(null).authorizationConstraint(req));
        assertNull(provider(new RemoteConfiguration(null)).authorizationConstraint(req));
        // Both the null configuration and the null link return before any request is sent.
        assertEquals(0, queries.size());
    }
}
