package oracle.dbtools.http.errors;

/**
 * The requested resource was not found.
 */
public class NotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super();
    }
}
