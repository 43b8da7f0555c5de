/*
 * Redeclares equals and hashCode as the contract by which remote host identifiers compare.
 */
package oracle.dbtools.http.remote.validate;

public interface RemoteHostIdentifier {
    @Override
    public boolean equals(Object obj);
    @Override
    public int hashCode();
}
