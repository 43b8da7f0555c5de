package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * A request that is never changed in place: changes go through a builder that makes a new
 * request.
 */
public interface ImmutableHttpServletRequest extends HttpServletRequest {
    /**
     * @return a builder seeded with this request
     */
    HttpServletRequestBuilder modify();
}
