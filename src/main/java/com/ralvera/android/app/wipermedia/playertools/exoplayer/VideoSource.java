/*
 * Pairs a media URI with its stream type and keeps the URI's string form, which the public
 * constructor takes from uri.toString().
 */
package com.ralvera.android.app.wipermedia.playertools.exoplayer;

import android.net.Uri;

public final class VideoSource {
	
	public enum Type {        
        HLS,
        Direct,
        DirectAudio,
	}
	
	public Uri uri;
	public Type type;
	public String uriString;
	
    public VideoSource(Uri uri, Type type) {
    	this(uri, type, uri.toString());
    }

    private VideoSource(Uri uri, Type type, String uriString) {
    	this.uri = uri;
    	this.type = type;
    	this.uriString = uriString;
    }
}
