package oracle.dbtools.common.config;

/**
 * The configurations the program was started with, stored where they can be changed.
 */
public interface MutableConfigurations extends Configurations {
}
