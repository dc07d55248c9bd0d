package standin;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Runs an input through the start, as the host would, and finds records in its output.
 */
final class Runs {
    private Runs() {
    }

    static JsonNode run(String input) throws Exception {
        return Start.run(input);
    }

    /** The stored record of the entity whose field has the value as text. */
    static JsonNode find(JsonNode output, String entity, String field, String value) {
        // The first match wins. Values are compared as text, so a number matches its digits, and
        // an absent entity gives nothing to iterate.
        for (JsonNode record : output.path("records").path(entity)) {
            if (value.equals(record.path(field).asText())) {
                return record;
            }
        }
        // Fails the test with the stored records in the message.
        throw new AssertionError("no " + entity + " with " + field + " = " + value + " in " + output.path("records"));
    }
}
