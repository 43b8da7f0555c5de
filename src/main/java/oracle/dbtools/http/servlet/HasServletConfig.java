package oracle.dbtools.http.servlet;

import javax.servlet.ServletConfig;

/**
 * Carries the configuration of the servlet handling it.
 */
public interface HasServletConfig {
    ServletConfig getServletConfig();
}
