/*
 * Checks that a setting written under one cache's own key prefix changes only that cache, while
 * every unset value keeps its per-cache default. The Configuration is backed by a map, and its
 * password lookup reads the same map.
 */
package oracle.dbtools.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.plugin.api.conf.Configuration;

class CacheConfigurationsTest {

	private static Configuration conf(Map<String, String> values) {
		return new Configuration() {
			@Override
			public String get(String key) {
				return values.get(key);
			}

			@Override
			public String getPassword(String key) {
				return values.get(key);
			}
		};
	}

	@Test
	void settingsAdjustTheDefaultsUnderTheirOwnKey() {
		var c = new CacheConfigurations(conf(Map.of("cache.metadata.modules.enabled", "true",
				"cache.metadata.modules.maximumSize", "10", "cache.metadata.privileges.expireAfterWrite", "PT5M")));
		CacheConfiguration modules = c.resourceModules();
		assertTrue(modules.enabled());
		// Initial capacity and expiry are not set for modules, so they keep their defaults of 100
		// and 15 minutes. privileges has only its expiry set and keeps its own, different
		// defaults: disabled, capacity 50 and 1000 entries.
		assertEquals(100, modules.initialCapacity());
		assertEquals(10, modules.maximumSize());
		assertEquals("PT15M", modules.expireAfterWrite().toString());
		CacheConfiguration privileges = c.privileges();
		assertFalse(privileges.enabled());
		assertEquals(50, privileges.initialCapacity());
		assertEquals(1000, privileges.maximumSize());
		assertEquals("PT5M", privileges.expireAfterWrite().toString());
	}
}
