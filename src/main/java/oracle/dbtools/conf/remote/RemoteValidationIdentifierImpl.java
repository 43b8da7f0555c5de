/*
 * Uses a caller-supplied map as the key, and bases equality and hashing only on that map, so two
 * instances with equal entries match.
 */
package oracle.dbtools.conf.remote;

import java.util.Map;
import java.util.Objects;

public class RemoteValidationIdentifierImpl implements RemoteValidationIdentifier{

    private final Map<String, String> parameters;

    public RemoteValidationIdentifierImpl(Map<String, String> parameters) {
        // The map reference is stored as given; changing that map later changes hashCode and
        // equals, so it must stay unchanged while an instance sits in a hash set or map.
        this.parameters = parameters;
    }

    public boolean matches(RemoteValidationIdentifierImpl tenant) {
        if (this.equals(tenant)) {
            return true;
        }
        return false;
    }

    @Override
    public Map<String, String> getKey() {
        return parameters;
    }

    @Override
    public int hashCode() {
        return Objects.hash(parameters);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Also rejects null and other RemoteValidationIdentifier implementations, even when their
        // key is equal.
        if (!(obj instanceof RemoteValidationIdentifierImpl)) {
            return false;
        }
        RemoteValidationIdentifierImpl other = (RemoteValidationIdentifierImpl)obj;
        return Objects.equals(parameters, other.parameters);
    }
}
