/*
 * Binds ProfilePlaylistView to its layout. The constructor registers the view with its own
 * ViewInjector. create then calls onFinishInflate, which inflates view_profile_playlist once and
 * notifies that injector. The notice leads to onViewChanged, which looks up the child views, hooks
 * the try-again button and runs setupRecycler. Player updates are re-posted to the main thread.
 */
package com.ralvera.android.ui.contacts.profile.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.PlayerState;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.LoadingRecyclerView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProfilePlaylistView_ extends ProfilePlaylistView implements ViewFinder, InjectionTarget {
    
    private static final Logger log = LoggerFactory.getLogger(ProfilePlaylistView_.class);
    /**
     * Makes repeated onFinishInflate calls inflate the layout only once.
     */
    private boolean initialized = false;
    private final ViewInjector viewBinder = new ViewInjector();
    private Handler mainHandler;
    
    /**
     * Private, so instances come only from create, which completes inflation before returning.
     */
    private ProfilePlaylistView_(final Context context, final String profileName) {
        super(context, profileName);
        init_();
    }

    public static ProfilePlaylistView create(final Context context, final String profileName) {
        final ProfilePlaylistView_ value = new ProfilePlaylistView_(context, profileName);
        value.onFinishInflate();
        return value;
    }

    @Override
    public final void handleUpdate(final PlayerState playerState) {
        // Posting to the main looper runs the parent's handleUpdate on the UI thread, whatever
        // thread delivers the state; the update happens after this method returns.
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                ProfilePlaylistView_.super.handleUpdate(playerState);
            }
        });
    }

    private void init_() {
        mainHandler = new Handler(Looper.getMainLooper());
        // viewBinder is briefly made the current notifier so the registration below is made on it;
        // the previous notifier is then put back.
        final ViewInjector previousInjector = ViewInjector.replaceNotifier(viewBinder);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousInjector);
    }
    
    @Override
    public final void onViewChanged(final ViewFinder finder)
    {
        // A lookup returns null when the id is missing from the layout; only the try-again view is
        // checked for that.
        placeholderView = finder.findViewById( R.id.connection_lost );
        container = (FrameLayout) finder.findViewById( R.id.parent_layout );
        emptyView = finder.findViewById( R.id.empty_view );
        titleView = (TextView) finder.findViewById( R.id.text_view );
        recyclerView = (RecyclerView) finder.findViewById( R.id.recycler_view );
        progressView = finder.findViewById( R.id.spinner );
        playlistList = (LoadingRecyclerView) finder.findViewById( R.id.loading_recycler_view );
        final View aview = finder.findViewById( R.id.try_again );
        if( aview != null )
        {
            aview.setOnClickListener( new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    reloadPlaylist();
                }
            } );
        }
        // Called last, so the parent's setup sees every field bound above.
        setupRecycler();
    }
    
    @Override
    public final void onFinishInflate()
    {
        if( !initialized )
        {
            initialized = true;
            // Adds the layout's views as children of this view; the notify call that follows then
            // drives onViewChanged.
            inflate(getContext(), R.layout.view_profile_playlist, this);
            viewBinder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
