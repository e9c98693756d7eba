/*
 * Lists RoomChat entries from a RoomArchive, filtered by room name. The static factories choose
 * the rows through an items function: COPY_FUNCTION copies every room the archive iterates, while
 * createForArchived asks the archive for its archived rooms. createWithoutIndicators also hides
 * the mute, last-updated, last-event and unread views of each row. getView reuses a GroupsItemView
 * where it can and binds it with the shared WiperClient2.
 */
package com.ralvera;

import com.google.common.base.Function;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.ralvera.android.ui.chats.view.GroupsItemView;

public class GroupsListAdapter extends FilterableObservableAdapter {

    public static GroupsListAdapter create(final RoomArchive archive, final WiperClient2 viewState) {
        // This factory keeps every indicator that GroupsItemView shows after binding.
        return new GroupsListAdapter(archive, viewState, COPY_FUNCTION);
    }

    public static GroupsListAdapter createWithoutIndicators(final RoomArchive archive, final WiperClient2 viewState) {
        return new GroupsListAdapter(archive, viewState, COPY_FUNCTION) {
            @Override
            public final boolean matchesFilter(final Object value, final CharSequence filter) {
                return GroupsListAdapter.matchesFilter((RoomChat) value, filter);
            }

            @Override
            public final View getView(final int position, final View convertView, final ViewGroup parent) {
                // The base getView first creates or reuses the row and binds it. The four
                // indicators are then hidden after every bind, so any visibility the bind sets is
                // overridden.
                final GroupsItemView itemView = (GroupsItemView) super.getView(position, convertView, parent);

                {
                    final View muteIndicatorView = itemView.getMuteIndicator();
                    ViewUtils.setVisibleOrGone(muteIndicatorView, false);
                }

                {
                    final TextView lastUpdatedView = itemView.getLastUpdatedView();
                    ViewUtils.setVisibleOrGone(lastUpdatedView, false);
                }

                {
                    final TextView lastEventTextView = itemView.getLastEventTextView();
                    ViewUtils.setVisibleOrGone(lastEventTextView, false);
                }

                {
                    final View unreadIndicator = itemView.getUnreadIndicatorView();
                    ViewUtils.setVisibleOrGone(unreadIndicator, false);
                }

                return itemView;
            }
        };
    }

    /**
     * Shows only the archived rooms (RoomArchive.getArchivedRooms), not the tab's list.
     */
    public static GroupsListAdapter createForArchived(final RoomArchive archive, final WiperClient2 viewState) {

        return new GroupsListAdapter(archive, viewState, new Function<RoomArchive, ImmutableList<? extends RoomChat>>() {
            @Override
            public ImmutableList<? extends RoomChat> apply(final RoomArchive input) {
                return input.getArchivedRooms();
            }
        });
    }

    private final WiperClient2 viewState;

    public GroupsListAdapter(RoomArchive source, WiperClient2 viewState, final Function<RoomArchive, ImmutableList<? extends RoomChat>> itemsFunction) {
        super(source, itemsFunction);
        this.viewState = viewState;
    }

    @Override
    public boolean matchesFilter(final Object value, final CharSequence filter) {
        return matchesFilter((RoomChat) value, filter);
    }

    protected static boolean matchesFilter(final RoomChat group, final CharSequence filter) {
        // Matching is a case-insensitive substring test on the room name; for example, the filter
        // "team" matches "Dev Team".
        return StringUtils2.containsIgnoreCase(group.getName(), filter);
    }

    @Override
    public long getItemId(int position) {
        final RoomChat item = (RoomChat) getItem(position);
        // A null row yields ID 0; otherwise the room ID's hashCode is used, so the same room gets
        // the same ID across data changes, as hasStableIds declares.
        return item == null ? 0 : item.getID().hashCode();
    }



    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final GroupsItemView itemView;
        // A recycled view is reused only if it is a GroupsItemView; anything else is replaced by a
        // new one.
        if (convertView instanceof GroupsItemView) {
            itemView = (GroupsItemView) convertView;
        } else {
            itemView = new GroupsItemView(parent.getContext());
        }

        final RoomChat group = (RoomChat) getItem(position);

        itemView.bind(viewState, group);

        return itemView;
    }

    /**
     * This field is static, so it is initialised when the class loads, before any factory method
     * can run, even though it is declared after them.
     */
    public static final Function<RoomArchive, ImmutableList<? extends RoomChat>> COPY_FUNCTION =
            new Function<RoomArchive, ImmutableList<? extends RoomChat>>() {
                @Override
                public final ImmutableList<? extends RoomChat> apply(final RoomArchive input) {
                    // Takes an immutable snapshot of the archive's current iteration, so later
                    // archive changes appear only after apply runs again.
                    return ImmutableList.copyOf(input);
                }
            };

}
