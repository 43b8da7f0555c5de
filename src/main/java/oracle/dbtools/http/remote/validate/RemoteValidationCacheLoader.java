/*
 * Loads the constraint for a cache miss. It asks the remote configuration for a validate request
 * for the identifier's key, adds a freshly generated ECID, calls it, and parses a 200 response
 * body into a constraint. Any other status becomes a RemoteValidationException, which the cache
 * then hands to its caller wrapped in an ExecutionException.
 */
package oracle.dbtools.http.remote.validate;

import com.google.common.cache.CacheLoader;

import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.conf.remote.RemoteValidationIdentifier;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebResponse;

public class RemoteValidationCacheLoader extends CacheLoader<RemoteValidationIdentifier, RemoteValidationConstraint> {

    final RemoteConfiguration remoteConfiguration;
    final Log log; 
    
    RemoteValidationCacheLoader(RemoteConfiguration remoteConfiguration, Log log) {
        this.remoteConfiguration = remoteConfiguration;
        this.log = log;
    }

    @Override
    public RemoteValidationConstraint load(RemoteValidationIdentifier key) throws Exception {
        WebRequest validateRequest = remoteConfiguration.validate(key.getKey());

        String ecid = Identifiers.randomIdentifier();
        // The request is rebuilt through modify(), so the ECID is added to a copy built from the
        // configured validate request.
        WebRequest withECID = validateRequest.modify().ecid(ecid).build();
        WebResponse response = withECID.call();
        if (response.status() == HttpServletResponse.SC_OK) {
            // try-with-resources closes the body stream even when reading or parsing fails.
            try (
                InputStream content = response.body();
            ) {
                RemoteValidationReader reader = new RemoteValidationReader();
                RemoteValidation remoteValidate = reader.readResult(content);
                return new RemoteValidationConstraint(remoteValidate);
            }
        } else {
            // Every non-200 status throws, including other 2xx codes, and the status is kept on
            // the exception.
            throw new RemoteValidationException(response.status());
        }
    }

    

}
