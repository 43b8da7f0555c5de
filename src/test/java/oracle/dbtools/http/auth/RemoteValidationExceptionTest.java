/*
 * Checks that RemoteValidationException is a NotFoundException with no message. fail() throws it
 * without a throws clause, which compiles only because the exception is unchecked.
 */
package oracle.dbtools.http.auth;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import oracle.dbtools.http.errors.NotFoundException;

import org.junit.jupiter.api.Test;

class RemoteValidationExceptionTest {
    private static void fail() {
        throw new RemoteValidationException();
    }

    @Test
    void isAnUncheckedNotFoundErrorWithoutMessage() {
        assertNull(assertThrows(NotFoundException.class, RemoteValidationExceptionTest::fail).getMessage());
    }
}
