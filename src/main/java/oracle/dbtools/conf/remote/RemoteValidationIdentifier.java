/*
 * Declares a string-map key alongside equals and hashCode, so implementations can compare
 * identifiers by key.
 */
package oracle.dbtools.conf.remote;

import java.util.Map;

public interface RemoteValidationIdentifier {

    @Override
    public boolean equals(Object obj);

    public Map<String, String> getKey();

    @Override
    public int hashCode();

}
