/*
 * On a successful movie lookup, asks the link handler's actions to open the movie by its id. On
 * failure, shows a long "connection lost" toast with the application context and logs a
 * description of the error.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import android.widget.Toast;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;

public final class MovieCallback implements FutureCallback<Movie> {
    final WiperLinkHandler linkHandler;
    
    public MovieCallback(final WiperLinkHandler linkHandler) {
        this.linkHandler = linkHandler;
    }
    
    @Override 
    public final void onSuccess(final Movie result) {
        linkHandler.actions.openMovie(result.getID());
    }
    
    @Override 
    public final void onFailure(final Throwable thrown) {
        final WiperApplication app = WiperApplication.getInstance();
        Toast.makeText(app, app.getString(R.string.connection_lost), Toast.LENGTH_LONG).show();
        WiperLinkHandler.LOG.error("Failed to get movie: {}", GeneralUtils.describeThrowable(thrown));
    }
    
}
