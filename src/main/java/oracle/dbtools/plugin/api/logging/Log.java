package oracle.dbtools.plugin.api.logging;

/**
 * The program's log.
 */
public interface Log {
    /**
     * Logs a failure at the finest level.
     */
    void finest(Throwable t);
}
