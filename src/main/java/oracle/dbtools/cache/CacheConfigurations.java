/*
 * Builds the two metadata cache configurations, one for privileges and one for resource modules.
 * Each starts from a static default, passes through the builder's conf step with the injected
 * Configuration and a "cache.metadata." key, and is then returned by its getter.
 */
package oracle.dbtools.cache;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import oracle.dbtools.common.util.TimeDuration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class CacheConfigurations {

	private final CacheConfiguration privileges;

	private final CacheConfiguration resourceModules;

	private static final String _CACHE = "cache.metadata.";

	@Inject
	public CacheConfigurations(Configuration conf) {
		// The static defaults declared below are already set here, because static fields are
		// initialized before any constructor runs.
		resourceModules = DEFAULT_MODULES_CONF.modify().conf(conf, CacheConfigurations.RESOURCE_MODULES).build();
		privileges = DEFAULT_PRIVILEGES_CONF.modify().conf(conf, CacheConfigurations.PRIVILEGES).build();
	}

	public CacheConfiguration privileges() {
		return privileges;
	}

	public CacheConfiguration resourceModules() {
		return resourceModules;
	}

	/**
	 * Disabled by default, with an initial capacity of 100, at most 2500 entries, and a 15-minute
	 * expiry after write.
	 */
	private static final CacheConfiguration DEFAULT_MODULES_CONF = new CacheConfiguration.Builder()
			.initialCapacity(100).enabled(false).maximumSize(2500)
			.expireAfterWrite(new TimeDuration(15, TimeUnit.MINUTES)).build();

	private static final CacheConfiguration DEFAULT_PRIVILEGES_CONF = new CacheConfiguration.Builder()
			.initialCapacity(50).enabled(false).maximumSize(1000).expireAfterWrite(new TimeDuration(30, 
					                        TimeUnit.MINUTES)).build();

	/**
	 * Resolves to "cache.metadata.privileges"; the modules key below resolves to
	 * "cache.metadata.modules".
	 */
	private static final String PRIVILEGES = _CACHE + "privileges";

	private static final String RESOURCE_MODULES = _CACHE + "modules";
}
