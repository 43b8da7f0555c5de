package oracle.dbtools.common.util;

import java.util.UUID;

/**
 * Makes identifiers.
 */
public final class Identifiers {
    private Identifiers() {
    }

    /**
     * A fresh random identifier on each call.
     */
    public static String randomIdentifier() {
        return UUID.randomUUID().toString();
    }
}
