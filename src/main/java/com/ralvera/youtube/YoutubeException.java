package com.ralvera.youtube;

import java.io.IOException;

/**
 * A YouTube Data API request that the server refused.
 */
public class YoutubeException extends IOException {
    public YoutubeException(String message) {
        super(message);
    }
}
