package com.ralvera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.util.search.SearchType;
import com.ralvera.client.media.MediaItem;

import java.util.ArrayList;

/**
 * The share screen's CHATS tab (ShareMediaWithActivity): the chats of the chats tab, filtered by
 * the tab's search; tapping one sends the tracks handed in to that chat, closes the screen and
 * opens the chat, as ForwardTracksFragment does it for a group.
 */
public class ChatsFragment2 extends SyncableListFragment<ListView> implements EventRegistrable, PagedFragment {

    public final SearchHandler searchHandler = new SearchHandler();

    private ChatsAdapter adapter;
    private ArrayList<MediaItem> trackList;
    private Properties.SongStartedFrom screenType;

    public ChatsFragment2() {
        layoutRes = R.layout.fragment_send_to_group; // the share screen's picker list, as the GROUPS tab's
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        screenType = (Properties.SongStartedFrom) args.getSerializable("com.ralvera.android.screenType");
        trackList = (ArrayList<MediaItem>) args.getSerializable("com.ralvera.android.tunesTrackList");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WiperClient client = WiperApplication.getInstance().ensureSession(getActivity());
        if (client == null) {
            return;
        }
        adapter = ChatsAdapter.create(client.contactArchive);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                onChatSelected(adapter.getItem(position));
            }
        });
        applySearchHandler(searchHandler);
    }

    void onChatSelected(Contact contact) {
        if (screenType != null) {
            onEvent(AnalyticsEvents.songSentToPeople(screenType, Properties.Context.CHAT));
        }
        // A null or empty track list sends nothing rather than an empty message.
        if (trackList != null && !trackList.isEmpty()) {
            NewMessage.Builder builder = new NewMessage.Builder();
            builder.media = trackList;
            contact.getChat().send(builder.build());
        }
        getActivity().finish();
        getNavigator().navigateToChatWithFlag(contact.getAccount(), false);
    }

    @Override
    public final void applySearchHandler(SearchHandler handler) {
        handler.setSearchType(SearchType.CHATS);
    }

    @Override
    public final Optional<FilterableAdapter> getSelectionProvider() {
        return Optional.<FilterableAdapter>fromNullable(adapter);
    }

    @Override
    public final Optional<FilterableAdapter> getDataSource() {
        return getSelectionProvider();
    }

    @Override
    public final void onDestroyView() {
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        super.onDestroyView();
    }
}
