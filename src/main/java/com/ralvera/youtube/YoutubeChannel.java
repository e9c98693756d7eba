/*
 * Declares read access to a channel's ID and title.
 */
package com.ralvera.youtube;

public interface YoutubeChannel {
    String getID();
    String getTitle() ;
}
