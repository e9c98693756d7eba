/*
 * Builds and handles the long-press menu for a list of group chats, hosted by either an activity
 * or a fragment. bindList must run first: it stores the list and adapter and hooks the menu to the
 * host. populateContextMenu records the pressed chat and adds info, archive, mute and exit items,
 * with labels that follow the chat's current state. onMenuItemSelected then acts on that stored
 * chat through the room archive and clears it. The fragment path differs from the activity path
 * only in how the menu listener, the navigator and the dialog's activity are reached.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.client.contact.status.ConversationStatus;

public class GroupChatContextMenu
{
    /**
     * Ten density-independent pixels, turned into pixels per header context.
     */
    private static final DimensionValue PADDING_DP = DimensionValue.of(10, TypedValue.COMPLEX_UNIT_DIP);

    /**
     * Left holds an activity host, right a fragment host; the code assumes exactly one side is
     * present.
     */
    private final Either<WiperActivity, BaseActivityFragment> host;
    private Optional<RoomChat> selectedConversation = Optional.absent();
    /**
     * The tracker is built by TrackingFactory on the first getAnalytics call and reused
     * afterwards.
     */
    private final Supplier<MixpanelTracker> analyticsSupplier = Suppliers.memoize(new TrackingFactory());

    /**
     * Set only by bindList; until then populateContextMenu adds nothing.
     */
    private GroupsListAdapter adapter;
    private ListView listView;

    private GroupChatContextMenu(final WiperActivity activity)
    {
        this(Either.<WiperActivity, BaseActivityFragment>ofLeft(activity));
    }

    public GroupChatContextMenu(final BaseActivityFragment fragment)
    {
        this(Either.<WiperActivity, BaseActivityFragment>ofRight(fragment));
    }

    private GroupChatContextMenu(final Either<WiperActivity, BaseActivityFragment> host)
    {
        this.host = Preconditions.checkNotNull(host);
    }

    final MixpanelTracker getAnalytics()
    {
        return analyticsSupplier.get();
    }

    public static GroupChatContextMenu create(final WiperActivity activity)
    {
        return new GroupChatContextMenu(activity);
    }


    private static void addMenuItem(final ContextMenu menu, final int menuId, final int titleResId)
    {
        menu.add(Menu.NONE, menuId, Menu.NONE, titleResId);
    }


    /**
     * Returns the position unchanged; a subclass can override it to map adapter-menu positions to
     * adapter items.
     */
    public int adjustPosition(int position, final ListView list)
    {
        return position;
    }

    public final void populateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        Optional<RoomArchive> roomArchiveOr = WiperApplication.getInstance().getRoomArchiveOptional();

        // The menu is built only for the bound list and only when a room archive is present; any
        // other view leaves it empty.
        if ((listView != null) && (adapter != null) && (v == listView) && roomArchiveOr.isPresent())
        {
            RoomArchive roomArchive = roomArchiveOr.get();

            int position = adjustPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position, listView);

            // A position outside the adapter closes the menu rather than showing it without items.
            if ((position >= 0) && (position < adapter.getCount()))
            {
                RoomChat chat = (RoomChat) adapter.getItem(position);
                // Kept for onMenuItemSelected, which runs after the menu is picked.
                selectedConversation = Optional.fromNullable(chat);

                // The list cell is shown as the menu header
                View header = adapter.getView(position, null, listView);
                int padding = PADDING_DP.toPixels(header.getContext());
                // Horizontal padding is the full value and vertical padding half of it; 20 px
                // gives 20 left and right and 10 top and bottom.
                header.setPadding(padding, padding / 2, padding, padding / 2);
                menu.setHeaderView(header);

                boolean isArchived = roomArchive.isRoomArchived(chat);

                // Menu ids: 1 info, 2 archive, 3 exit, 4 mute
                addMenuItem(menu, 1, R.string.group_info);
                addMenuItem(menu, 2, isArchived ? R.string.unarchive_chat : R.string.archive_chat);
                addMenuItem(menu, 4, chat.isMuted() ? R.string.unmute_notifications : R.string.mute_notifications);
                // Added after mute, so exit shows last even though its id is 3.
                addMenuItem(menu, 3, R.string.group_exit);
            }
            else
            {
                menu.close();
            }
        }
    }


    public final void bindList(ListView list, GroupsListAdapter adapter)
    {
        this.listView = list;
        this.adapter = adapter;
        // An activity host registers the list for context menus; a fragment host is set as the
        // list's create-menu listener instead.
        if (host.left.isPresent())
        {
            host.left.orNull().registerForContextMenu(listView);
        }
        else
        {
            list.setOnCreateContextMenuListener(host.right.orNull());
        }
    }

    public final boolean onMenuItemSelected(MenuItem item)
    {
        boolean handled = false;

        // With no stored chat the item is not handled and false is returned.
        if (selectedConversation.isPresent())
        {
            final RoomChat conversation = selectedConversation.get();

            // Runs once if a room archive exists and not at all otherwise; the selection is still
            // cleared and true returned either way.
            for(final RoomArchive roomArchive : WiperApplication.getInstance().getRoomArchiveOptional().asSet())
            {
                switch (item.getItemId())
                {
                    case 1: // group info
                        if (host.left.isPresent())
                        {
                            host.left.orNull().navigator.navigateToGroupInfo(conversation.getID());
                        }
                        else
                        {
                            host.right.orNull().getNavigator().navigateToGroupInfo(conversation.getID());
                        }
                        break;

                    case 2: // archive
                        // Toggles: an archived chat is unarchived and any other chat is archived.
                        if (roomArchive.isRoomArchived(conversation))
                        {
                            roomArchive.unarchive(conversation);
                        }
                        else
                        {
                            roomArchive.archive(conversation);
                        }
                        break;

                    case 3: // exit
                        FragmentActivity activity = host.left.isPresent() ? host.left.orNull() : host.right.orNull().getActivity();
                        new AlertDialog.Builder(activity)
                                .setMessage(R.string.group_leave_alert)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The room is removed and the event logged only when the
                                        // user confirms; cancel does nothing.
                                        roomArchive.removeRoom(conversation);
                                        getAnalytics().onEvent(AnalyticsEvents.LEFT_GROUP);
                                    }
                                }
                                ).show();
                        break;

                    case 4: // mute
                        // The status flips between normal and muted, and the event logged matches
                        // the new state.
                        boolean muted = conversation.isMuted();
                        if (muted)
                        {
                            roomArchive.setStatus(conversation, ConversationStatus.normal);
                        }
                        else
                        {
                            roomArchive.setStatus(conversation, ConversationStatus.muted);
                        }

                        boolean isMuted = ! muted;
                        MixpanelTracker analytics = getAnalytics();
                        if (isMuted)
                            analytics.onEvent(AnalyticsEvents.MUTED_GROUP_NOTIFICATIONS);
                        else
                            analytics.onEvent(AnalyticsEvents.UNMUTED_GROUP_NOTIFICATIONS);
                        MixpanelTracker.noOp();
                        break;
                }
            }

            // Cleared so a later menu choice without a fresh long-press is not applied to this
            // chat.
            selectedConversation = Optional.absent();
            handled = true;
        }

        return handled;
    }
}
