package oracle.dbtools.http.remote.validate;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads the JSON object a validate call answers with.
 */
final class RemoteValidationReader {
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * @throws IOException when the body is empty or not a JSON object
     */
    @SuppressWarnings("unchecked")
    RemoteValidation readResult(InputStream in) throws IOException {
        return new RemoteValidation(JSON.readValue(in, Map.class));
    }
}
