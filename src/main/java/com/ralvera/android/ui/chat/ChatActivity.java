/*
 * Hosts one chat in a ChatFragment and shows the contact's name, avatar and a refreshing subtitle
 * in a custom action bar. initViews does the setup: it checks that a session, the contact archive
 * and the contact all exist, fills the header, registers a ContactObserver, queues the chat's
 * messages and marks the chat seen. When the archive reports a change, the observer redraws the
 * header, or closes the screen if the contact is gone. onDestroy undoes the observer registration
 * and clears the sync queues.
 */
package com.ralvera.android.ui.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.AccountId;
import com.ralvera.ActionBarRoundedTarget;
import com.ralvera.ActionBarTarget;
import com.ralvera.AddressBookItem;
import com.ralvera.AndroidHelpers;
import com.ralvera.AvatarDrawableFactory;
import com.ralvera.Chat;
import com.ralvera.ChatFragment;
import com.ralvera.Contact;
import com.ralvera.ContactArchive;
import com.ralvera.UiUtils;
import com.ralvera.FlakeId;
import android.support.v4.app.FragmentManager;
import com.ralvera.LocalContactInfo;
import com.ralvera.OptionalUtils;
import com.google.common.base.Function;
import com.ralvera.ViewUtils;
import com.ralvera.WeakCallbacks;
import com.ralvera.WiperAvatar;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.utils.observers.Observer;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.ui.chats.view.ChatsItemView;
import com.ralvera.android.ui.util.activity.WiperActivity;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The annotation silences the lint check for activities not declared in the manifest.
 */
@SuppressLint("Registered")
public class ChatActivity extends WiperActivity implements FragmentManager.OnBackStackChangedListener {
    private static final Logger logger = LoggerFactory.getLogger(ChatActivity.class);
    /**
     * This is read once, when the class is initialised, so the application instance must exist
     * before ChatActivity is first used.
     */
    private static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;
    private static final ChatIdMapper chatIdMapper = new ChatIdMapper();
    // INTENT EXTRAS
    protected boolean wipeChat;

    protected long chatId;

    protected boolean showKeyboard;

    protected String messageId;

    /**
     * The refresher gets the activity as an Optional and does nothing when it is absent, so a
     * posted refresh does not need a live screen.
     */
    private final Runnable subtitleRefresher = WeakCallbacks.weakRunnable(this, new SubtitleRefresher());

    /**
     * Height and width in pixels of the header avatar, set in initViews before the first
     * updateContactView.
     */
    private int iconSize;
    private TextView titleView;
    private TextView subtitleView;

    private Optional<ContactObserver> contactObserver = Optional.absent();
    private Optional<Contact> contact = Optional.absent();

    private ActionBarTarget actionBarTarget;

    private WeakReference<ChatFragment> fragmentRef = new WeakReference<>(null);

    private AccountId chatKey;

    /**
     * A negative request code means no result is sent back to the caller. Every chat opened this
     * way has the wipe flag set and the keyboard hidden.
     */
    public static void startChat(Context ctx, AccountId chatId) {
        ChatActivity_.builder(ctx).withChatId(chatId.toLong()).withShowKeyboard(false).withWipeChat().startForResult(-1);
    }

    /**
     * Keeps at most one refresh pending: any queued refresh is removed first, and another is
     * posted 10 seconds later only when there is a subtitle. The header redraws itself while a
     * subtitle exists, and the refresh loop stops once the subtitle goes absent.
     */
    private void updateSubtitle(Contact contact) {
        subtitleView.removeCallbacks(subtitleRefresher);

        Optional<CharSequence> subtitle = ChatsItemView.getSubtitle(ChatActivity.this, contact);

        for (CharSequence sub : subtitle.asSet()) {
            subtitleView.setText(sub);
            subtitleView.postDelayed(subtitleRefresher, 10_000);
        }

        ViewUtils.setVisibleOrGone(subtitleView, subtitle.isPresent());
    }

    /**
     * Reassigning actionBarTarget on every call replaces the previous image target for the title
     * icon. A null avatar id gives an absent avatar key.
     */
    protected void updateContactView(final Contact contact, Optional<AddressBookItem> contactInfo) {
        FlakeId avatarId = contact.getAvatarId();

        actionBarTarget = new ActionBarRoundedTarget(this);

        // The contact's address-book photo URI, if any, flattened from a nested Optional into one.
        Optional uri = OptionalUtils.flatten(contactInfo.transform(AddressBookItem.PHOTO_URI_FIELD_GETTER));
        Optional avatarKey = Optional.fromNullable(avatarId).transform(chatIdMapper);

        // The loader gets both image sources, plus a name-based drawable of the same size.
        imageLoader.load(actionBarTarget, uri, avatarKey, iconSize, AvatarDrawableFactory.createSizedAvatar(getResources(), contact.getName(), iconSize));

        titleView.setText(contact.getName());

        updateSubtitle(contact);
    }

    public final AccountId getChatId() {
        return AccountId.fromLong(chatId);
    }

    /**
     * Static, so a queued instance holds no implicit reference to the activity.
     */
    static final class SubtitleRefresher implements WeakCallbacks.OptionalAction<ChatActivity> {
        @Override
        public void run(Optional<ChatActivity> target) {
            for (ChatActivity activity : target.asSet()) {
                for (Contact contact : activity.contact.asSet()) {
                    activity.updateSubtitle(contact);
                }
            }
        }
    }

    /**
     * Turns a FlakeId avatar id into the account thumbnail key for the image loader. Any other
     * input type fails the cast.
     */
    static final class ChatIdMapper implements Function {
        @Override
        public Object apply(Object input) {
            return WiperAvatar.accountThumbnail((FlakeId) input);
        }
    }

    /**
     * Registered on the local contact archive in initViews and removed in onDestroy.
     */
    final class ContactObserver implements Observer<ContactArchive> {
        private final AccountId chatId;

        public ContactObserver(AccountId chatId) {
            this.chatId = chatId;
        }

        @Override
        public void handleUpdate(ContactArchive contactArchive) {
            ChatActivity activity = ChatActivity.this;
            // Replaces the cached contact, which the subtitle refresher reads on its next run.
            activity.contact = contactArchive.findContact(chatId);

            if (activity.contact.isPresent()) {
                Contact newContact = activity.contact.get();
                Optional<AddressBookItem> info = loadContactInfo(newContact);
                // In ChatActivity_, this call is posted to the main looper, so the header views
                // are changed there.
                activity.updateContactView(newContact, info);
            } else {
                // The contact is no longer in the archive, so the chat screen closes.
                activity.finish();
            }
        }
    }

    protected final void initViews() {
        // Example: a 56 px action bar with 8 px margins gives a 40 px icon (56 - 2*8).
        iconSize = getResources().getDimensionPixelSize(R.dimen.action_bar_size) -
                        getResources().getDimensionPixelSize(R.dimen.action_bar_icon_vertical_margin) * 2;
        ActionBar  actionBar  = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(R.layout.view_chat_action_bar);

        View customNav = actionBar.getCustomView();

        titleView = (TextView) customNav.findViewById(R.id.action_bar_title);
        subtitleView = (TextView) customNav.findViewById(R.id.action_bar_subtitle);

        // Null when chatId is 0 or negative, which includes the case where the intent had no id
        // extra.
        chatKey = buildChatId();

        WiperApplication app = WiperApplication.getInstance();
        WiperClient session = app.ensureSession(this);

        logger.debug("About to open Chat with {}, using client instance {}", chatId, session);
        // Without a client session nothing can load, so the screen plays its exit transition and
        // finishes with result 0.
        if (session == null) {
            exitTransition.apply();
            finishWithResult(0, null);
            return;
        }

        Optional<ContactArchive> localContacts = app.getContactArchiveOptional();
        contact = UiUtils.getContactForAddress(chatKey);

        logger.debug("For contact id {} we got contact = {}", chatKey, contact);

        ContactArchive localArchive = localContacts.orNull();
        Contact c = contact.orNull();
        // Both the contact and the archive to observe are required. A missing one ends the screen
        // with result 0.
        if (c == null || localArchive == null) {
            logger.error("Start chat failed localContacts is {}, Contact is {}", localArchive, c);
            finishWithResult(0, null);
            return;
        }

        Optional<AddressBookItem> contactInfo = loadContactInfo(c);

        // The header is drawn once now. Later changes come through the observer registered below.
        updateContactView(c, contactInfo);

        ContactObserver tempObserver = new ContactObserver(c.getAccount());
        contactObserver = Optional.of(tempObserver);
        localArchive.addObserver(tempObserver);

        Chat chat = c.getChat();
        // These queues are cleared again in onDestroy.
        session.syncScheduler.addMessages(chat);

        ChatFragment fragment = ChatFragment.newInstance(chat, messageId, showKeyboard, wipeChat);
        fragmentRef = new WeakReference<>(fragment);
        // The wipe flag is used once, by this fragment.
        wipeChat = false;

        ContactArchive archive = session.contactArchive;
        // If the archive has no info for this account, a new LocalContactInfo for it is created.
        LocalContactInfo info = archive.findArchiveInfo(c)
                                        .or(new LocalContactInfo(c.getAccount())) ;

        // Seen this chat
        archive.archiveStore.addValue(info.setSeen(true));

        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        // Each back-stack change rebuilds the options menu.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    private static Optional<AddressBookItem> loadContactInfo(Contact contact) {
        return WiperApplication.getInstance().addressBook.findByRecord(contact);
    }

    /**
     * Maps a non-positive id to null rather than to an AccountId.
     */
    private AccountId buildChatId() {
        return (chatId > 0) ? AccountId.fromLong(chatId) : null;
    }

    @Override
    protected void onDestroy() {
        WiperApplication app = WiperApplication.getInstance();
        Optional<ContactArchive> localContacts = app.getContactArchiveOptional();

        // The observer is removed only if it was registered and the archive still exists.
        if (contactObserver.isPresent() && localContacts.isPresent()) {
            localContacts.get().removeObserver(contactObserver.get());
        }

        WiperClient client = app.ensureSession(this);
        if (client != null) {
            client.syncScheduler.clearQueues();
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The activity restarts only when the intent points at a different chat; the same chat
        // keeps the current screen.
        if (ObjectUtils.notEqual(this.chatKey, buildChatId())) {
            AndroidHelpers.restartActivity(this);
        }
    }

    @Override
    protected void onPause() {
        notifyFragmentPaused();

        super.onPause();
    }

    private void notifyFragmentPaused() {
        // The fragment is held only weakly, so it may already be gone.
        ChatFragment fragment = fragmentRef.get();

        // The composer is stopped only while the activity counts as resumed, so a second call
        // during the same pause does nothing.
        if ((fragment != null) && resumed) {
            fragment.composer.onStop();
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);

        // Closing a context menu is handled like a pause for the composer.
        notifyFragmentPaused();
    }

    @Override
    public final void onBackStackChanged() {
        // Lets the menu follow whichever fragment is now on top.
        invalidateOptionsMenu();
    }
}
