/*
 * Lets the user pick a group chat to forward a list of media tracks to. The tracks and the screen
 * the send started from come from the fragment arguments in onCreateView. When a group is chosen,
 * an active session leads to an analytics event and one message carrying all the tracks; then the
 * activity closes and that group chat opens. The Up button and refresh both go through
 * cancelForward, which marks the screen type canceled and logs a cancel event.
 */
package com.ralvera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.client.media.MediaItem;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwardTracksFragment extends SendToGroupFragment implements Refreshable {
	/** SLF4J */
	private static final Logger log = LoggerFactory.getLogger(ForwardTracksFragment.class);
	
	/** Track list to forward **/
	private ArrayList<MediaItem> trackList;
    /** Screen type property **/
    private Properties.SongStartedFrom screenType;

	@Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Convert input data
		Bundle args = getArguments();
        // Either value is null when its key is absent, so later methods check for null before
        // using them.
        screenType = (Properties.SongStartedFrom) args.getSerializable("com.ralvera.android.screenType");
        trackList = (ArrayList<MediaItem>) args.getSerializable("com.ralvera.android.tunesTrackList");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * With no current session only an error is logged and nothing is sent, yet the activity still
	 * finishes and navigates to the chosen group chat either way.
	 */
	@Override public final void onGroupSelected(RoomChat chat) {
		if (WiperApplication.getInstance().getCurrentSession() == null) {
			log.error("Failed to forward message, client doesn't exist");
		}
		else {
            if (screenType != null)
                onEvent(AnalyticsEvents.songSentToPeople(screenType, Properties.Context.GROUP_CHAT));
            // An empty or missing list sends no message, though the analytics event above has
            // already been recorded.
            if (trackList != null && !trackList.isEmpty()) {
                NewMessage.Builder builder = new NewMessage.Builder();
                builder.media = trackList;
                sendToGroup(chat, builder.build());
            }
		}
		getActivity().finish();
        getNavigator().openGroupChat(chat.getID());
	}

    /**
     * Only the Up/home item is handled here; it counts as a cancel, so the cancel event is
     * reported before the activity closes.
     */
    @Override public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                cancelForward();
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Does nothing without a screen type; otherwise it flags that same Properties object as
     * canceled, a change seen by anything else holding it, and reports the cancel.
     */
    private void cancelForward(){
        if (screenType == null)
            return;
        screenType.setCanceled(true);
        onEvent(AnalyticsEvents.songSendCancelled(screenType));
    }

    /**
     * Refreshing this screen is treated as cancelling the forward.
     */
    @Override public final void refresh(){
        cancelForward();
    }


}
