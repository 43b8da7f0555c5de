/*
 * Keeps one validation cache per remote host in a concurrent map, made on first use and backed by
 * a loading cache whose loader shares this object's remote configuration and log.
 */
package oracle.dbtools.http.remote.validate;

import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * One validation cache per remote host, created on first use.
 */
class RemoteHostValidationCaches {
    private final RemoteConfiguration remoteConfiguration;
    private final Log log;
    private final ConcurrentMap<RemoteHostIdentifier, PerRemoteValidationCache> caches = new ConcurrentHashMap<>();

    @Inject
    RemoteHostValidationCaches(@Optional RemoteConfiguration remoteConfiguration, Log log) {
        this.remoteConfiguration = remoteConfiguration;
        this.log = log;
    }

    /**
     * computeIfAbsent runs the mapping function atomically in ConcurrentHashMap, so racing threads
     * still get one cache per host; hosts match by equals, so RemoteHost instances with one server
     * name share a cache. The optional configuration may be null and is passed to each loader as
     * it is.
     */
    PerRemoteValidationCache hostCache(RemoteHostIdentifier host) {
        return caches.computeIfAbsent(host, h -> new PerRemoteValidationCache(new RemoteValidationCache(
                CacheBuilder.newBuilder().build(new RemoteValidationCacheLoader(remoteConfiguration, log)), log)));
    }
}
