/*
 * Gives each upload a content type guessed from its name, so subclasses need to supply only the
 * name, stream, URI, file view and length.
 */
package com.ralvera.core.connection;

import java.net.URLConnection;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractUploadData implements UploadData {
    private static final String OCTET_STREAM = "application/octet-stream";

    @Override
    public String getContentType() {
        // A name with no recognised extension gives a null or blank guess, which becomes the
        // generic octet-stream type.
        return StringUtils.defaultIfBlank(URLConnection.guessContentTypeFromName(getName()), OCTET_STREAM);
    }
}
