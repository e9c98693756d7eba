/*
 * Opens a contact picker for sharing music or sending invites, or goes straight to the invite flow
 * when no registered contacts exist. show makes that choice. initialize then places a contacts
 * fragment, built from the view type, source and track list, into the content container. Back and
 * home both record a cancel event for the source before leaving, and the options menu shows its
 * invite and select-all items according to the view type.
 */
package com.ralvera.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel.Event;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.AndroidAddressBook;
import com.ralvera.android.ui.activity.base.WiperActivity;
import com.ralvera.android.ui.fragment.ContactsFragment;
import com.ralvera.android.ui.fragment.ContactsFragment.ViewType;
import com.ralvera.client.media.MediaItem;

import java.util.List;

@SuppressLint("Registered")
public class ShareWithActivity extends WiperActivity {

    public static final String SCREEN_TYPE_EXTRA = "com.ralvera.android.screenType";
    public static final String VIEW_TYPE_EXTRA = "com.ralvera.android.viewType";
    public static final String TUNES_TRACK_LIST_EXTRA = "com.ralvera.android.tunesTrackList";

    protected Event.SongStartedFrom source;
    protected ViewType type;
    protected List<MediaItem> tunesTrackList;
    protected ViewGroup content;

    /**
     * Static entry point that checks contacts on every call, so an address book with no registered
     * entries sends the caller to the invite flow instead of this screen.
     */
    public static void show(final Activity activity, final Event.SongStartedFrom source,
                            final ViewType viewType, final List<MediaItem> tunesTrackList) {
        if (hasContacts()) {
            ShareWithActivity_.intent(activity)
                    .source(source).type(viewType).tunesTrackList(tunesTrackList).start();
        } else {
            ContactsFragment.invite(activity, viewType);
        }
    }

    private static boolean hasContacts() {
        final AndroidAddressBook addressBook =
                WiperApplication.getInstance().getAddressBook();
        // Only registered entries count, so an address book holding only unregistered contacts
        // yields false.
        return !addressBook.getRegisteredItems().isEmpty();
    }

    protected void initialize() {
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.color.transparent);
        final ContactsFragment fragment = ContactsFragment.build(type, source, tunesTrackList);
        getFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
    }

    /**
     * Up navigation lands here and records the cancel before finishing, the same as back does.
     */
    protected void homeClicked() {
        trackCanceled();
        finish();
    }

    @Override
    public void onBackPressed() {
        trackCanceled();
        super.onBackPressed();
    }

    /**
     * Marks the source itself, a shared enum constant, as canceled only while the event is built,
     * so later events from the same source read as started; a null source would throw here.
     */
    private void trackCanceled() {
        final Event.SongStartedFrom sentFrom = source;
        sentFrom.setCanceled(true);
        track(Event.SONG_SENT_CANCEL(sentFrom));
        sentFrom.setCanceled(false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean inviteView = isInviteView(type);

        final MenuItem invite = menu.findItem(R.id.menu_invite);
        final MenuItem select = menu.findItem(R.id.menu_select_all);

        invite.setVisible(inviteView);
        // Select-all shows for both invite views and for music sharing. For example, SHARE_MUSIC
        // gives a hidden invite item and a visible select-all item.
        select.setVisible(inviteView || type == ViewType.SHARE_MUSIC);
        return true;
    }

    private static boolean isInviteView(final ViewType type) {
        return ViewType.INVITE_EMAIL == type || ViewType.INVITE_SMS == type;
    }

}
