package oracle.dbtools.cache;

import oracle.dbtools.common.util.TimeDuration;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Settings of one cache: whether it is enabled, its initial capacity, its maximum size and how long
 * an entry lives after it is written.
 */
public final class CacheConfiguration {

	private final boolean enabled;

	private final int initialCapacity;

	private final long maximumSize;

	private final TimeDuration expireAfterWrite;

	private CacheConfiguration(Builder builder) {
		enabled = builder.enabled;
		initialCapacity = builder.initialCapacity;
		maximumSize = builder.maximumSize;
		expireAfterWrite = builder.expireAfterWrite;
	}

	/**
	 * @return a new builder holding the values of this configuration
	 */
	public Builder modify() {
		return new Builder().enabled(enabled).initialCapacity(initialCapacity).maximumSize(maximumSize)
				.expireAfterWrite(expireAfterWrite);
	}

	public boolean enabled() {
		return enabled;
	}

	public int initialCapacity() {
		return initialCapacity;
	}

	public long maximumSize() {
		return maximumSize;
	}

	public TimeDuration expireAfterWrite() {
		return expireAfterWrite;
	}

	public static class Builder {

		private boolean enabled;

		private int initialCapacity;

		private long maximumSize;

		private TimeDuration expireAfterWrite;

		public Builder enabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder initialCapacity(int initialCapacity) {
			this.initialCapacity = initialCapacity;
			return this;
		}

		public Builder maximumSize(long maximumSize) {
			this.maximumSize = maximumSize;
			return this;
		}

		public Builder expireAfterWrite(TimeDuration expireAfterWrite) {
			this.expireAfterWrite = expireAfterWrite;
			return this;
		}

		/**
		 * Adjusts the values from the settings {@code key.enabled}, {@code key.initialCapacity},
		 * {@code key.maximumSize} and {@code key.expireAfterWrite} (ISO-8601, e.g. PT5M); an absent
		 * setting leaves its value unchanged.
		 */
		public Builder conf(Configuration conf, String key) {
			String value = conf.get(key + ".enabled");
			if (value != null) {
				enabled = Boolean.parseBoolean(value);
			}
			value = conf.get(key + ".initialCapacity");
			if (value != null) {
				initialCapacity = Integer.parseInt(value);
			}
			value = conf.get(key + ".maximumSize");
			if (value != null) {
				maximumSize = Long.parseLong(value);
			}
			value = conf.get(key + ".expireAfterWrite");
			if (value != null) {
				expireAfterWrite = TimeDuration.parse(value);
			}
			return this;
		}

		public CacheConfiguration build() {
			return new CacheConfiguration(this);
		}
	}
}
