package oracle.dbtools.http.remote.validate;

import java.util.Map;

/**
 * The parsed result of a validate call.
 */
final class RemoteValidation {
    private final Map<String, Object> result;

    RemoteValidation(Map<String, Object> result) {
        this.result = result;
    }
}
