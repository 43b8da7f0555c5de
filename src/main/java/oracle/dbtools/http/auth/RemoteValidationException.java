/*
 * Signals a failed remote validation as a not-found error, carrying no message or cause.
 */
package oracle.dbtools.http.auth;

import oracle.dbtools.http.errors.NotFoundException;

public class RemoteValidationException extends NotFoundException {

    private static final long serialVersionUID = -8904667861028931988L;

    public RemoteValidationException() {
        super();
    }

}
