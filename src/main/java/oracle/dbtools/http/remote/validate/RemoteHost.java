/*
 * Identifies a remote host by its server name alone, so two instances with the same name, or both
 * with null, are equal and hash alike, and therefore share one map entry.
 */
package oracle.dbtools.http.remote.validate;

import java.util.Objects;

/**
 * A remote host, compared by its server name.
 */
final class RemoteHost implements RemoteHostIdentifier {
    private final String serverName;

    RemoteHost(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteHost)) {
            return false;
        }
        return Objects.equals(serverName, ((RemoteHost) obj).serverName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(serverName);
    }
}
