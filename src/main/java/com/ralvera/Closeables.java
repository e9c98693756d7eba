package com.ralvera;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * commons-io's IOUtils with reading a stream to a UTF-8 string.
 */
public class Closeables extends IOUtils {

    public static String readToString(InputStream stream) throws IOException {
        return toString(stream, StandardCharsets.UTF_8);
    }
}
