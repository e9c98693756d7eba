/*
 * Builds JSON request bodies and validates and reads JSON responses for the HTTP backend. A
 * response is accepted only with status 200 and a content type that is either absent or contains
 * application/json. Its entity is consumed whether it is accepted or rejected.
 */
package com.ralvera.core.connection.wiper.backend.apache;

import com.ralvera.utils.CodeStyle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Apply response entity validation logic.
 */
public final class JsonEntityUtils {
    
    /**
     * Used both in the Content-Type header and to encode the entity, so the declared encoding
     * matches the encoded bytes.
     */
    public static final String CHARSET = "UTF-8";
    public static final String CONTENT_TYPE = "application/json";

    private JsonEntityUtils() {
        CodeStyle.stub();
    }

    public static <T extends HttpEntityEnclosingRequest> T setRequestData(final T request, final String json) 
            throws UnsupportedEncodingException {
        // The header value becomes application/json; charset=UTF-8. The same request is returned,
        // which allows chaining.
        request.setHeader("Content-Type", CONTENT_TYPE + "; charset=" + CHARSET);
        request.setEntity(createJSONDataEntity(json));
        return request;
    }
    
    public static HttpEntity createJSONDataEntity(final String json) throws UnsupportedEncodingException {
        return new StringEntity(json, CHARSET);
    }
    
    /**
     * Accepts only status 200. On any other status the entity is consumed before the exception,
     * so the pooled connection is released.
     */
    public static String handleResponse(final HttpResponse response) throws IOException {
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            ResponseUtils.closeQuietly(response.getEntity());
            throw new IOException("Got response with status " + response.getStatusLine().toString());
        }

        return handleJsonEntity(response.getEntity());
    }
    
    /**
     * The finally block consumes the entity even when the content type is rejected, so the
     * connection is still released.
     */
    private static String handleJsonEntity(final HttpEntity entity) throws IOException {
        try {
            return readJSONFromEntity(entity);
        } finally {
            entity.consumeContent();
        }
    }

    private static String readJSONFromEntity(final HttpEntity responseEntity) throws IOException {
        if (!isContentTypeAcceptable(responseEntity.getContentType())) {
            throw new IOException("Got unexpected content type: " + responseEntity.getContentType().getValue());
        }

        return EntityUtils.toString(responseEntity);
    }
    
    private static boolean isContentTypeAcceptable(final Header contentTypeHeader) {
        // A missing header is accepted. Otherwise this is a substring test, so application/json;
        // charset=UTF-8 passes and text/html fails.
        return contentTypeHeader == null || StringUtils.contains(contentTypeHeader.getValue(), CONTENT_TYPE);
    }

}
