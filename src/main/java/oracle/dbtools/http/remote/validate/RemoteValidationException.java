/*
 * Checked exception raised for a failed remote validation call. It holds only the HTTP status,
 * with no message.
 */
package oracle.dbtools.http.remote.validate;

public class RemoteValidationException extends Exception {
 

    private static final long serialVersionUID = -7143745514329780519L;
    final int httpStatus;

    public RemoteValidationException(int httpStatus) {
       this.httpStatus = httpStatus;
    }

}
