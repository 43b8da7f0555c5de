package oracle.dbtools.plugin.api.conf;

/**
 * Read access to a named set of settings.
 */
public interface Configuration {

	/**
	 * @return the value of the setting, or null when it is absent
	 */
	String get(String key);

	/**
	 * @return the stored value of a password setting, as stored, or null when it is absent
	 */
	String getPassword(String key);
}
