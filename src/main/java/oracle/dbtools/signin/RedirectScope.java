package oracle.dbtools.signin;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects to paths within the context root of the request.
 */
final class RedirectScope {

    /**
     * Sets the status and the Location header to the path resolved against the context root.
     * Unlike {@code sendRedirect}, any status may be given (e.g. 303).
     *
     * @param request    the request whose context root the path is relative to
     * @param response   the response to redirect
     * @param statusCode the redirect status
     * @param path       the target, relative to the context root or absolute
     */
    void redirect(final HttpServletRequest request, final HttpServletResponse response, final int statusCode,
            final String path) throws IOException {
        final URI root = URI.create(request.getScheme() + "://" + request.getServerName() + ":"
                + request.getServerPort() + request.getContextPath() + "/");
        response.setStatus(statusCode);
        response.setHeader("Location", root.resolve(path).toString());
    }
}
