package oracle.dbtools.http.servlet;

import oracle.dbtools.common.immutables.ImmutableMultiMap;

/**
 * Carries the parameters of a request.
 */
public interface RequestParameters {
    /**
     * @return query then form parameters, in order
     */
    ImmutableMultiMap<String, String> parameters();
}
