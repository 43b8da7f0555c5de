/*
 * Wraps a Guava LoadingCache that maps validation identifiers to constraints. A lookup returns the
 * cached or freshly loaded constraint, and a loader failure is turned into the fixed
 * internal-error constraint instead of an exception.
 */
package oracle.dbtools.http.remote.validate;

import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

import oracle.dbtools.conf.remote.RemoteValidationIdentifier;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

public class RemoteValidationCache {
    private final LoadingCache<RemoteValidationIdentifier,RemoteValidationConstraint> validations;
    private final Log log;
    
    public RemoteValidationCache(LoadingCache<RemoteValidationIdentifier,RemoteValidationConstraint> cache, Log log) {
        this.validations = cache;
        this.log = log;
    }
    
    public AuthorizationConstraint authorizationConstraint(RemoteValidationIdentifier remoteValidationIdentifier) {
        try {
            return validations.get(remoteValidationIdentifier);
        } catch (ExecutionException e) {
            log.finest(e);
            return RemoteValidationConstraint.REMOTE_VALIDATION_INTERNAL_ERROR;
        }
    }
}
