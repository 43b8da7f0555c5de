/*
 * Checks that identifiers built from equal parameter maps are equal, match each other and hash
 * alike. Different values, or a null argument, must not match.
 */
package oracle.dbtools.conf.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RemoteValidationIdentifierImplTest {

    @Test
    void equalMapsGiveEqualKeys() {
        var a = new RemoteValidationIdentifierImpl(Map.of("tenant", "t1"));
        // The HashMap copy shows that equality follows the map's contents and not its class.
        var b = new RemoteValidationIdentifierImpl(new HashMap<>(Map.of("tenant", "t1")));
        assertTrue(a.equals(b));
        assertTrue(a.matches(b));
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals(Map.of("tenant", "t1"), a.getKey());
        assertFalse(a.matches(new RemoteValidationIdentifierImpl(Map.of("tenant", "t2"))));
    }

    @Test
    void matchesNullIsFalse() {
        assertFalse(new RemoteValidationIdentifierImpl(Map.of("tenant", "t1")).matches(null));
    }
}
