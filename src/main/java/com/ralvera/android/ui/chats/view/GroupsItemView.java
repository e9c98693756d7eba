package com.ralvera.android.ui.chats.view;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.RoomChat;
import com.ralvera.Timestamp;
import com.ralvera.WiperClient2;
import com.ralvera.android.R;

/**
 * A row of the groups list: the room's name, its newest message and when the room last changed,
 * a mark when it is muted and its unread count.
 */
public class GroupsItemView extends LinearLayout {
    private final TextView nameView;
    private final TextView lastEventTextView;
    private final TextView lastUpdatedView;
    private final View muteIndicator;
    private final TextView unreadIndicatorView;

    public GroupsItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_groups_item, this, true);
        nameView = (TextView) findViewById(R.id.groups_item_name);
        lastEventTextView = (TextView) findViewById(R.id.groups_item_last_event);
        lastUpdatedView = (TextView) findViewById(R.id.groups_item_last_updated);
        muteIndicator = findViewById(R.id.groups_item_muted);
        unreadIndicatorView = (TextView) findViewById(R.id.groups_item_unread);
    }

    public void bind(WiperClient2 session, RoomChat group) {
        nameView.setText(group.getName());
        int count = group.getItemCount();
        String text = count == 0 ? null : group.getItem(count - 1).getPayload().text;
        lastEventTextView.setText(text == null ? null : Html.fromHtml(text)); // as the chat screen's text cell
        Timestamp lastEvent = group.getLastEvent();
        lastUpdatedView.setText(lastEvent == null ? null : DateUtils.getRelativeTimeSpanString(lastEvent.toDate().getTime()));
        muteIndicator.setVisibility(group.isMuted() ? VISIBLE : GONE);
        int unread = group.size();
        unreadIndicatorView.setText(String.valueOf(unread));
        unreadIndicatorView.setVisibility(unread > 0 ? VISIBLE : GONE);
    }

    public TextView getLastEventTextView() {
        return lastEventTextView;
    }

    public TextView getLastUpdatedView() {
        return lastUpdatedView;
    }

    public View getMuteIndicator() {
        return muteIndicator;
    }

    public View getUnreadIndicatorView() {
        return unreadIndicatorView;
    }
}
