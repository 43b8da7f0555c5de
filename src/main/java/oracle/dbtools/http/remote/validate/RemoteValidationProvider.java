/*
 * Supplies the authorization constraint for an incoming request from a per-host cache of remote
 * validation results. If no remote configuration was injected, or it has no validate link, it
 * returns null before any cache is touched. Otherwise the configuration derives a validation
 * identifier from the request, and the request's server name selects that host's cache. The cache
 * then returns the loaded constraint, or an internal-error constraint when loading fails.
 */
package oracle.dbtools.http.remote.validate;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.conf.remote.RemoteValidationIdentifierImpl;
import oracle.dbtools.http.auth.HasAuthorization;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

@Provides(HasAuthorization.class)
public class RemoteValidationProvider implements HasAuthorization {

    private final RemoteConfiguration remoteConfiguration;

    private final RemoteHostValidationCaches caches;

    public static final String VALIDATION_PARAMETERS = "VALIDATION_PARAMETERS";

    @Inject
    RemoteValidationProvider(RemoteHostValidationCaches caches, @Optional RemoteConfiguration remoteConfiguration) {
        this.remoteConfiguration = remoteConfiguration;
        this.caches = caches;
    }

    @Override
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
        if (remoteConfiguration == null) {
            return null;
        }
        Hyperlink validateLink = remoteConfiguration.validateLink();
        if (validateLink == null) {
            return null;
        }
        RemoteValidationIdentifierImpl remoteValidationIndentifier = remoteConfiguration.getRemoteValidationIndentifier(request);
        RemoteHost host = getRemoteHost(request);
        PerRemoteValidationCache perRemoteValidationCache = caches.hostCache(host);
        RemoteValidationCache validationCache = perRemoteValidationCache.validations();
        return validationCache.authorizationConstraint(remoteValidationIndentifier);
    }


    private RemoteHost getRemoteHost(HttpServletRequest request) {
        // The key is built from getServerName, so requests that reach the same server under
        // different host names use separate caches.
        return new RemoteHost(request.getServerName());
    }
}
