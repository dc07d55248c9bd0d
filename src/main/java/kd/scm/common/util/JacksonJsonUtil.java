/*
 * Serializes any object to JSON text with one shared ObjectMapper and passes Jackson's
 * JsonProcessingException on to the caller.
 */
package kd.scm.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON text of objects, written by Jackson.
 */
public final class JacksonJsonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JacksonJsonUtil() {
    }

    public static String toJSON(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }
}
