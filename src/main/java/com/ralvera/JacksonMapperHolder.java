package com.ralvera;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * The one shared ObjectMapper of the API requests and the JSON stores.
 */
public final class JacksonMapperHolder {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
            .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);

    private JacksonMapperHolder() {
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }
}
