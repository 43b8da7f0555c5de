package oracle.dbtools.http.remote.validate;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * The constraint made from one remote validation.
 */
final class RemoteValidationConstraint implements AuthorizationConstraint {
    /**
     * The validation could not be had; holds no validation and is compared by identity.
     */
    static final RemoteValidationConstraint REMOTE_VALIDATION_INTERNAL_ERROR = new RemoteValidationConstraint(null);

    private final RemoteValidation remoteValidation;

    RemoteValidationConstraint(RemoteValidation remoteValidation) {
        this.remoteValidation = remoteValidation;
    }
}
