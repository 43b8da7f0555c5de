package oracle.dbtools.http.remote.validate;

/**
 * Holds the validations of one remote host.
 */
class PerRemoteValidationCache {
    private final RemoteValidationCache validations;

    PerRemoteValidationCache(RemoteValidationCache validations) {
        this.validations = validations;
    }

    RemoteValidationCache validations() {
        return validations;
    }
}
