package oracle.dbtools.http.servlet;

/**
 * Carries a body that may hold form parameters.
 */
public interface HasFormBody {
    FormBody formBody();
}
