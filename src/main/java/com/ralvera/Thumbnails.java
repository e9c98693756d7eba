package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.SneakyThrows;

public class Thumbnails {
    private static final Logger LOGGER = LoggerFactory.getLogger(Thumbnails.class);
    private static ObjectMapper MAPPER;

    static {
        MAPPER = new ObjectMapper();
        // Enums are written through toString rather than their names.
        MAPPER.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
        // Lets a single JSON value be read where an array is expected.
        MAPPER.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
    }

    /**
     * A Thumbnails value travels in JSON as a string holding nested JSON, which is parsed here
     * into ThumbnailData.
     */
    @JsonCreator
    @SneakyThrows
    public static Thumbnails fromString(String string) {
        Thumbnails t = new Thumbnails();
        t.thumbnails = MAPPER.readValue(string, ThumbnailData.class);
        return t;
    }

    public ThumbnailData thumbnails = new ThumbnailData();

    /**
     * Serializes back to that nested JSON string; on failure the warning is logged and the empty
     * string is written.
     */
    @JsonValue
    @Override
    public String toString() {
        String val = "";
        try {
            val = MAPPER.writeValueAsString(thumbnails);
        } catch (JsonProcessingException e) {
            LOGGER.warn("failed to parse thumbnail ", e);
        }
        return val;
    }

}
