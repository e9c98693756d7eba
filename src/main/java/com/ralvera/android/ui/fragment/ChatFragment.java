/*
 * Runs one conversation screen. A fragment built by create with a chat, an optional linked message
 * id and a keyboard flag shows that chat in a wipeable list. It fetches older history on
 * pull-to-refresh, sends typed text, picked files and shared media, and wipes the chat, with a
 * confirmation dialog when the setting asks for one. Without a chat, onCreateView returns a blank
 * view and onResume closes the activity. initialize wires the adapter, the empty and wiped
 * placeholder views and the control bar, then fetches and positions the list. onResume and onPause
 * add and remove the active chat, the open-chat notification state and the incoming-sound
 * listener.
 */
package com.ralvera.android.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.LocalContacts;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.MixPanel.Event.CallOutgoingFrom;
import com.ralvera.android.app.MixPanel.Event.ChatPanelTappedOn;
import com.ralvera.android.app.MixPanel.Event.ImageSource;
import com.ralvera.android.app.MixPanel.Event.NonWiperUser;
import com.ralvera.android.app.MixPanel.Event.ViewedContactProfileFrom;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.app.chats.WipedChatHandler;
import com.ralvera.android.app.notification.WiperNotificationService;
import com.ralvera.WiperNotifications;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.ui.activity.MainActivity;
import com.ralvera.android.ui.animation.WipeAnimation;
import com.ralvera.android.ui.widget.WipeableListView;
import com.ralvera.android.ui.widget.chat.AttachmentView;
import com.ralvera.android.ui.widget.chat.AttachmentView.DownloadAttachmentFunction;
import com.ralvera.android.ui.widget.chat.ChatControlView;
import com.ralvera.android.ui.widget.chat.ChatEmptyView;
import com.ralvera.android.ui.widget.chat.ChatHeaderListener;
import com.ralvera.android.ui.widget.chat.ChatMessageContainer;
import com.ralvera.android.ui.widget.chat.ChatWipedView;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.AndroidFileUtils;
import com.ralvera.android.utils.AndroidFileUtils.MenuActionHandler;
import com.ralvera.android.utils.CameraUtils;
import com.ralvera.KeyboardUtils;
import com.ralvera.AnimationComposition;
import com.ralvera.client.WiperClient;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.client.callrecord.CallRecord;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.chat.LegacyChatMessage;
import com.ralvera.client.chat.IncomingMessageListener;
import com.ralvera.client.contact.Contact;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.Either;
import com.ralvera.GeneralUtils;
import com.ralvera.utils.concurrent.ProgressListenableFuture;
import com.ralvera.utils.observers.Observer;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static com.ralvera.android.app.MixPanel.Event.CHAT_SEND_IMAGE;
import static com.ralvera.android.app.MixPanel.Event.CHAT_SEND_TAPPED;
import static com.ralvera.android.app.MixPanel.Event.CHAT_WIPE_CONFIRM_TAPPED;
import static com.ralvera.android.app.MixPanel.Event.CONTACT_PROFILE_SCREEN;
import static com.ralvera.android.app.MixPanel.Event.DISMISS_CHAT_PANEL;
import static com.ralvera.android.app.notification.WiperNotificationService.setOpenChat;
import static com.ralvera.android.app.wipermedia.core.WiperMedia.MediaSharingType.YOUTUBE;
import static com.ralvera.android.ui.activity.MainActivity.actionStart;
import static com.ralvera.android.utils.AndroidFileUtils.FileType.FILE;
import static com.ralvera.android.utils.AndroidFileUtils.handleChooseFileCallback;
import static com.ralvera.android.utils.AndroidFileUtils.inflateAttachMenu;
import static com.ralvera.client.contact.Contact.getName;
import static com.ralvera.utils.CodeStyle.noop;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Acts as its own listener for touches on the list, for header buttons on the empty and wiped
 * views, for wipe-animation updates from the list, and for pull-to-refresh starts.
 */
@EFragment
@SuppressLint("Registered")
public class ChatFragment extends FacebookInviteFragment
        implements OnTouchListener, ChatHeaderListener, Observer<WipeAnimation>, OnRefreshListener {
    private static final Logger log = LoggerFactory.getLogger(ChatFragment.class);
    /**
     * Passed with the incoming-message sound. As a standard vibrate pattern it means no delay,
     * then 150 ms of vibration.
     */
    private static final long[] DEFAULT_VIBRATION = {0, 150};
    /**
     * Both sound suppliers are built when the class loads, so the application instance must
     * already exist by then. Each received or sent message calls get() and then start().
     */
    private static final Supplier<AnimationComposition> incomingMessageSound = WiperApplication.getInstance().getSoundPool()
            .forSoundWithVibration(R.raw.got_message, DEFAULT_VIBRATION);
    private static final Supplier<AnimationComposition> outgoingMessageSound = WiperApplication.getInstance().getSoundPool()
            .forSound(R.raw.sent_message);
    /**
     * Tried first for any context item that is neither resend nor dismiss, with the FILE type. If
     * it declines, the media handler gets the item.
     */
    private static final MenuActionHandler attachMenuHandler = MenuActionHandler.create(R.string.attach_photo);

    @ViewById
    protected WipeableListView listView;

    /**
     * A single instance, so the add in onResume and the removes in onPause and onDetach all act on
     * the same listener object.
     */
    private final IncomingMessageNotifier messageNotifier = new IncomingMessageNotifier();

    @ViewById
    protected PullToRefreshLayout pullToRefreshLayout;
    /**
     * Fetched from the notification service binding in initialize and may be null, so every use
     * checks it first.
     */
    private WiperNotificationService notificationService;

    @ViewById
    protected ChatEmptyView chatEmptyView;
    @ViewById
    protected ChatWipedView chatWipedView;

    private ChatAdapter chatAdapter;

    /**
     * Fragment-manager tag under which the wipe confirmation dialog is shown.
     */
    private static final String TAG = "dialog";
    /**
     * Set only by create. Any instance not built that way keeps it null, which sends onCreateView
     * and onResume down their no-chat paths.
     */
    @Nullable
    private Chat chat;
    @ViewById
    protected ChatControlView chatControlView;
    /**
     * Handed to chatControlView.bind in initialize.
     */
    private boolean showKeyboard;
    /**
     * Starts absent and is filled by getContact once the local contacts find the opponent.
     */
    @Nullable
    private Optional<Contact> contact = absent();
    /**
     * Parsed in create from a non-blank message id. When set, initChatPosition scrolls to that
     * message instead of the bottom.
     */
    @Nullable
    private FlakeId linkMessageID;
    /**
     * Screen rectangle recorded on ACTION_DOWN, dropped on ACTION_MOVE and tested on ACTION_UP in
     * onTouch.
     */
    @Nullable
    private Rect touchBounds;
    /**
     * Non-null while a wipe request is in flight. onCreateOptionsMenu then puts a progress view on
     * the wipe item.
     */
    @Nullable
    private ListenableFuture<Void> wipeFuture;
    private final ChatControlListener chatControlListener = new ChatControlListener();
    /**
     * Kept so that onDestroy can unregister the same observer that initialize registered.
     */
    private DataSetObserver dataSetObserver;

    /**
     * Builds the fragment through the builder that the annotation processor generates. A null chat
     * makes Validate.notNull throw NullPointerException. A null or blank messageID leaves
     * linkMessageID null, so the list opens at the bottom.
     */
    public static ChatFragment create(final Chat chat, final String messageID, final boolean showKeyboard) {
        final ChatFragment fragment = ChatFragment_.builder().build();

        fragment.chat = Validate.notNull(chat);
        fragment.showKeyboard = showKeyboard;

        if (isNotBlank(messageID)) {
            fragment.linkMessageID = FlakeId.fromString(messageID);
        }

        return fragment;
    }

    @Click(R.id.root)
    protected void onClick() {
        KeyboardUtils.hideKeyboard(getActivity());
    }

    /**
     * Repeats the listener removal done in onPause, so a detached fragment leaves no listener on
     * its chat.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (chat != null) {
            chat.removeIncomingMessageListener(messageNotifier);
        }
    }

    /**
     * With no chat, returns a bare View, so none of the layout's views exist. The later null
     * checks on listView, chatControlView and pullToRefreshLayout depend on this.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (chat == null) {
            return new View(container.getContext());
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);

            // Tells the local contacts that a chat with this opponent was opened. This is skipped
            // when either the contacts or the chat are missing.
            final LocalContacts contacts = WiperApplication.getInstance().getLocalContacts();
            if (contacts != null && chat != null) {
                contacts.chatOpenedWith(chat.getOpponentID());
            }

            // Find the PullToRefreshLayout and set it up
            pullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.pull_to_refresh);
            // Null when the blank no-chat view was returned, so the pull setup and the window
            // background are then skipped.
            if (pullToRefreshLayout != null) {
                final Activity activity = getActivity();
                // Only the ListView wrapped inside the WipeableListView is registered as pullable,
                // with this fragment as the refresh listener.
                final ListView viewToPull =
                        ((WipeableListView) view.findViewById(R.id.list)).getWrappedList();
                ActionBarPullToRefresh.from(activity)
                        // We need to mark list as pull-able.
                        .theseChildrenArePullable(viewToPull)
                        .listener(this)
                        .setup(pullToRefreshLayout);

                final TextView pullToRefreshHeaderText = (TextView)
                        pullToRefreshLayout.getHeaderView().findViewById(R.id.ptr_text);
                pullToRefreshHeaderText
                        .setTextColor(getResources().getColor(android.R.color.white));

                // Set window background from drawable resource
                activity.getWindow().setBackgroundDrawableResource(R.drawable.view_chat_background);
            }
        } catch (final Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Detaches the two observers that initialize added. Both views are null-checked because
     * initialize may have bailed out.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (chatControlView != null) {
            chatControlView.removeObserver(chatControlListener);
        }
        if (listView != null) {
            listView.removeObserver(this);
        }
    }

    /**
     * Destroys the adapter and unregisters the data observer before the superclass teardown runs.
     * It is skipped when initialize never created an adapter.
     */
    @Override
    public void onDestroy() {
        ChatAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.destroy();
            adapter.unregisterDataSetObserver(dataSetObserver);
        }

        super.onDestroy();
    }

    /**
     * Undoes onResume: it clears the open-chat notification state, stops the incoming sound and
     * unsets the client's active chat.
     */
    @Override
    public void onPause() {
        if (listView != null) {
            listView.onPause();
        }
        setOpenChat(Optional.<Either<AccountId, FlakeId>>absent());
        if (chat != null) {
            chat.removeIncomingMessageListener(messageNotifier);
        }
        setActiveChat(null);
        super.onPause();
    }

    /**
     * Without a chat, it starts the main activity only if none exists and always finishes the
     * current one, so the user lands on the main screen. With a chat, the open-chat state holds
     * the opponent's account id, or is absent when the opponent has only the string id.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();

        if (listView != null) {
            listView.onResume();
        }
        setActiveChat(chat);
        if (chat == null) {
            final Activity myActivity = this.getActivity();
            final MainActivity mainActivity = MainActivity.getInstance().get();
            if (mainActivity == null) {
                actionStart(myActivity);
            }
            myActivity.finish();
        } else {
            // getOpponentID is an Either whose left side is an account id and whose right side is
            // a string. Only the left side is used for the notification state.
            final Optional<AccountId> opponentID = Optional.fromNullable(chat.getOpponentID().left.orNull());
            setOpenChat(opponentID.isPresent() ? Optional.of(Either.<AccountId, FlakeId>ofLeft(opponentID.get())) : Optional.<Either<AccountId, FlakeId>>absent());
            chat.addIncomingMessageListener(messageNotifier);
            if (notificationService != null) {
                if (opponentID.isPresent()) {
                    // Cancels the shown notification and drops this opponent's pending entries.
                    if (notificationService.currentInfo.isPresent()) {
                        notificationService.clearInfo(notificationService.currentInfo.get());
                        notificationService.pending.removeNotifications(WiperNotifications.UserIdPredicate.forUser(opponentID.get()));
                    }
                } else {
                    // An opponent without an account id cannot be matched per user, so every
                    // notification is dismissed.
                    notificationService.dismissAll();
                }
            }
        }
    }

    /**
     * Does nothing when there is no client yet. onPause passes null to clear the active chat.
     */
    private static void setActiveChat(@Nullable final Chat chat) {
        final WiperClient client = WiperApplication.getInstance().getWiperClient();

        if (client != null) {
            client.getChats().setActiveChat(chat);
        }
    }

    /**
     * Does all the setup only when a client, a chat and the list all exist. Otherwise the screen
     * stays unbound. The adapter is set before updateOpponentWipedViews, which reads its count.
     * The observer is registered before notifyDataSetChanged, so that call already updates the
     * placeholders and the menu.
     */
    @Override
    protected void initialize() {
        final WiperApplication application = WiperApplication.getInstance();
        notificationService = application.getNotificationServiceConnection().getBinding();
        final WiperClient wiperClient = application.getWiperClient();
        log.debug("On initialize ralvera client instance was {}", wiperClient);
        if (wiperClient != null && chat != null && listView != null) {
            final Activity activity = getActivity();
            final DownloadAttachment downloadFunction = new DownloadAttachment(getActivity());
            chatAdapter = new ChatAdapter(chat, downloadFunction);
            listView.setOnTouchListener(this);
            listView.setAdapter(chatAdapter);
            listView.setAreHeadersSticky(false);
            registerForContextMenu(listView);

            chatWipedView.setChatHeaderListener(this);
            chatWipedView.setName(getContact().transform(getName));
            updateOpponentWipedViews();
            listView.addObserver(this);
            // set activity for gallery view on empty chat view
            chatEmptyView.setActivity(activity);
            chatEmptyView.setChatHeaderListener(this);

            // Fires on every adapter change. It recomputes the options menu, whose wipe item is
            // enabled only when the adapter has items, and hides both placeholders once any item
            // exists.
            dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    activity.invalidateOptionsMenu();
                    if (chatAdapter.getCount() > 0) {
                        Android.setViewVisible(chatEmptyView, false);
                        Android.setViewVisible(chatWipedView, false);
                    }
                }
            };

            chatAdapter.registerDataSetObserver(dataSetObserver);
            // Pull-to-refresh starts enabled only if the adapter reports that older history can
            // still be fetched.
            pullToRefreshLayout.setEnabled(getAdapter().canFetchOlder());
            setFetchInProgress(false);
            initChat();

            chatControlView.bind(activity, listView, chat, showKeyboard);
            chatControlView.addObserver(chatControlListener);
            registerForContextMenu(chatControlView.getAttachButton());
            getAdapter().notifyDataSetChanged();
            // Runs after notifyDataSetChanged, so the selection is made against the current item
            // count.
            initChatPosition();
        }
    }

    /**
     * Picks which placeholder to show. With at least one item, both are hidden, and a wiped state
     * recorded for an account opponent is cancelled. With no items, the wiped view shows the wiped
     * name when there is one, and the empty view is shown otherwise.
     */
    private void updateOpponentWipedViews() {
        final WiperApplication application = WiperApplication.getInstance();
        final WipedChatHandler wipedChatHandler = application.getWipedChatHandler();
        final WiperClient wiperClient = application.getWiperClient();

        final Optional<String> wipedUserName = getWipedUserName(wipedChatHandler, wiperClient);

        final View emptyChat = chatEmptyView;

        if (chatAdapter.getCount() > 0) {
            // make sure not to show "no messages" and "wiped" views
            Android.setViewVisible(chatEmptyView, false);
            Android.setViewVisible(chatWipedView, false);

            // the chat has messages again, so the wiped state is cancelled
            Either<AccountId, String> opponentID = chat.getOpponentID();
            if (wipedUserName.isPresent() &&
                    opponentID.left.isPresent()) {
                wipedChatHandler.cancelWipe(opponentID.left.orNull());
            }
        } else {
            // show the wiped view instead of the empty view if the chat was wiped
            Android.setViewVisible(emptyChat, !wipedUserName.isPresent());
            // setName sets the name only when a wiped name is present. It returns the same view so
            // it can sit inside the visibility call.
            Android.setViewVisible(wipedUserName.isPresent() ?
                            setName(chatWipedView, wipedUserName.get()) : chatWipedView,
                    wipedUserName.isPresent());
        }
    }

    /**
     * Asks the wiped-chat handler twice, first with true and then with false. The true case names
     * the opponent from the client's contacts. The false case uses the chat_you string. An
     * opponent without an account id always gives absent.
     */
    private Optional<String> getWipedUserName(final WipedChatHandler wipedChatHandler,
                                              final WiperClient wiperClient) {
        final Optional<String> wipedUserName;
        final Either<AccountId, String> opponentID = chat.getOpponentID();
        if (opponentID.left.isPresent() &&
                wipedChatHandler.isWipedChat(opponentID.left.orNull(), true)) {
            final Optional<Contact> contact = fromNullable(wiperClient.getContacts()
                    .get(chat.getOpponentID()));
            wipedUserName = contact.isPresent()
                    ? Optional.of(contact.transform(Contact.getName)).orNull()
                    : absent();
        } else {
            wipedUserName = opponentID.left.isPresent() &&
                    wipedChatHandler.isWipedChat(opponentID.left.orNull(), false)
                    ? Optional.of(getString(R.string.chat_you))
                    : absent();
        }

        return wipedUserName;
    }

    /**
     * Sets the shown name and returns the view so the caller can chain it.
     */
    private View setName(final ChatWipedView chatWipedView, final String username) {
        chatWipedView.setName(Optional.of(username));
        return chatWipedView;
    }

    /**
     * Fetches older history when fewer than 10 messages are loaded or the chat is not initialized.
     * For example, 4 loaded messages trigger a fetch, while 25 in an initialized chat do not. If
     * the chat was empty, the list scrolls to the bottom once the fetch completes, on the app
     * executor.
     */
    private void initChat() {
        if (chat != null && (chat.size() < 10 || !chat.isInitialized())) {
            final ListenableFuture<Void> initialFetch = fetchOlder();
            if (chat.size() == 0) {
                initialFetch.addListener(new Runnable() {
                    @Override
                    public void run() {
                        getAdapter().scrollToBottom();
                    }
                }, WiperApplication.getInstance().getExecutor());
            }
        }
    }

    /**
     * A linked message is selected only if the adapter finds it. An unknown id leaves the position
     * unchanged.
     */
    private void initChatPosition() {
        final ChatAdapter adapter = getAdapter();
        if (adapter != null) {
            if (linkMessageID == null) {
                adapter.scrollToBottom();
            } else {
                adapter.scrollToMessageByID(linkMessageID);
            }
        }
    }

    /**
     * fetchOlder itself turns the refresh indicator off in both outcomes. This callback only adds
     * the connection-lost toast on failure.
     */
    @Override
    public void onRefreshStarted(final View view) {
        final ListenableFuture<Void> fetchFuture = fetchOlder();
        Futures.addCallback(fetchFuture, new FutureCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
                noop();
            }

            @Override
            public void onFailure(final Throwable t) {
                Wiper.showConnectionLostToast();
            }
        });
    }

    /**
     * Tracks the camera or gallery event first. A successful media-pick result sends a media-only
     * message from the serialized track set. Every other result, including a cancelled media pick,
     * goes to the file handler, which returns null when it has nothing. A file that loads is sent
     * as a single attachment with empty text.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        trackAttachmentEvent(requestCode);

        if (YOUTUBE.CALLBACK == requestCode && Activity.RESULT_OK == resultCode) {
            @SuppressWarnings("unchecked")
            Serializable tunes = data.getSerializableExtra("com.ralvera.android.tunesTrackList");
            if (tunes != null) {
                sendMessage("", emptyList(), (Set<MediaItem>) tunes);
            }
        } else {
            final ListenableFuture<UploadData> futureAttachment =
                    handleChooseFileCallback(getActivity(), requestCode, resultCode, data);

            if (futureAttachment != null) {
                Futures.addCallback(futureAttachment, new FutureCallback<UploadData>() {
                    @Override
                    public void onSuccess(final UploadData result) {
                        sendMessage("", singletonList(result), emptyList());
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        log.warn("Failed to get file due to exception", t);
                    }
                });
            }
        }
    }

    /**
     * Only the camera-photo and file request codes are tracked. All other codes log nothing.
     */
    private void trackAttachmentEvent(int requestCode) {
        if (requestCode == CameraUtils.CameraRequest.PHOTO.CALLBACK) {
            track(CHAT_SEND_IMAGE(ImageSource.CAMERA));
        } else if (requestCode == FILE.CALLBACK) {
            track(CHAT_SEND_IMAGE(ImageSource.GALLERY));
        }
    }

    /**
     * Has three outcomes. With no chat, it returns a completed future and leaves the indicator
     * alone. When nothing older exists, it turns the indicator off and returns a completed future.
     * Otherwise it saves the current top item so that the list reselects it when the older
     * messages arrive. The chat's own future is returned, and its callbacks run on the app
     * executor.
     */
    public ListenableFuture<Void> fetchOlder() {
        final ListenableFuture<Void> fetchDone;
        if (chat == null) {
            fetchDone = Futures.<Void>immediateFuture(GeneralUtils.nullVoid);
        } else if (!chat.canFetchOlder()) {
            setFetchInProgress(false);
            fetchDone = Futures.<Void>immediateFuture(GeneralUtils.nullVoid);
        } else {
            getAdapter().saveTopItem();
            setFetchInProgress(true);
            fetchDone = chat.fetchOlder();
            Futures.addCallback(fetchDone, new FutureCallback<Void>() {
                @Override
                public void onSuccess(final Void result) {
                    setFetchInProgress(false);
                    // After each successful fetch, pull-to-refresh stays enabled only if still
                    // more history remains.
                    pullToRefreshLayout.setEnabled(getAdapter().canFetchOlder());
                }

                @Override
                public void onFailure(final Throwable t) {
                    setFetchInProgress(false);
                }
            }, WiperApplication.getInstance().getExecutor());
        }
        return fetchDone;
    }

    private ChatAdapter getAdapter() {
        return chatAdapter;
    }

    /**
     * The pull layout's refresh indicator is the only progress shown for history fetches.
     */
    private void setFetchInProgress(final boolean working) {
        pullToRefreshLayout.setRefreshing(working);
    }

    @OptionsItem(R.id.menu_contact_info)
    protected void showContactInfoClick() {
        track(CONTACT_PROFILE_SCREEN(ViewedContactProfileFrom.CHAT_HEADER));
        showContactInfo();
    }

    /**
     * Tries the address-book entry first. Without one, it passes the opponent's account id, or
     * null when the opponent has only a string id. Nothing happens when there is no chat.
     */
    private void showContactInfo() {
        final Optional<AddressBookItem> addressBookItem = getAddressBookItem();
        log.debug("AddressBookItem is {}", addressBookItem);

        if (addressBookItem.isPresent()) {
            Wiper.showContactInfo(getActivity(), addressBookItem.get());
        } else if (chat == null) {
            noop();
        } else {
            Wiper.showContactInfo(getActivity(), chat.getOpponentID().left.orNull());
        }
    }

    /**
     * When confirmation is enabled, the dialog gets this fragment as its target so its confirm
     * button can call wipe(). Otherwise the chat is wiped at once.
     */
    @OptionsItem(R.id.menu_wipe)
    protected void wipeChat() {
        track(MixPanel.Event.CHAT_WIPE_TAPPED);

        if (WiperApplication.getInstance().getSettings().isWipeConfirmationEnabled()) {
            final Activity activity = getActivity();
            final WipeDialogFragment fragment = new WipeDialogFragment();
            fragment.setTargetFragment(this, 0);
            fragment.show(activity.getFragmentManager(), TAG);
        } else {
            wipe();
        }
    }

    /**
     * Does nothing while the list is still animating a wipe or when there is no chat. Setting the
     * future refreshes the menu to show progress. On success, an account opponent is recorded as
     * wiped with the same false flag that getWipedUserName's second query uses. On failure, the
     * future is cleared and the toast shown one second later, on the app executor.
     */
    protected void wipe() {
        if (!listView.isWiping() && chat != null) {
            final ListenableFuture<Void> wipe = chat.wipe();
            setWipeFuture(wipe);
            Futures.addCallback(wipe, new FutureCallback<Void>() {
                @Override
                public void onSuccess(final Void result) {
                    setWipeFuture(null);

                    final Either<AccountId, String> id = chat.getOpponentID();

                    if (id.left.isPresent()) {
                        final WipedChatHandler wipedChatHandler = WiperApplication.getInstance().getWipedChatHandler();

                        wipedChatHandler.wipedChat(id.left.orNull(), false);
                    }
                }

                @Override
                public void onFailure(final Throwable t) {
                    WiperApplication.getInstance().getExecutor().postDelayedOneSecond(new Runnable() {
                        @Override
                        public void run() {
                            setWipeFuture(null);
                            Wiper.showConnectionLostToast();
                        }
                    });
                }
            }, WiperApplication.getInstance().getExecutor());
        }
    }

    /**
     * The wipe item is always visible. It is enabled only with a chat and at least one adapter
     * item. Because chat is tested first, chatAdapter is never read when chat is null.
     * setWipeFuture, the data observer and onResume each invalidate the menu, so this reruns after
     * each of them.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        final MenuItem wipeMenuItem = menu.findItem(R.id.menu_wipe);

        wipeMenuItem.setVisible(true);
        wipeMenuItem.setEnabled(chat != null && chatAdapter.getCount() > 0);
        if (wipeFuture != null) {
            wipeMenuItem.setActionView(R.layout.view_indeterminate_progress);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nonnull
    private Optional<AddressBookItem> getAddressBookItem() {
        return getAddressBookItem(chat);
    }

    /**
     * Without a client or a chat, returns absent. An account opponent is looked up in account
     * storage and matched in the address book by its email, phone and social id. A string opponent
     * is matched by that string directly.
     */
    @Nonnull
    private static Optional<AddressBookItem> getAddressBookItem(@Nullable final Chat chat) {
        final WiperApplication app = WiperApplication.getInstance();
        final WiperClient client = app.getWiperClient();
        final Optional<AddressBookItem> item;
        if (client != null && chat != null) {
            final Either<AccountId, String> id = chat.getOpponentID();
            if (id.left.isPresent()) {
                final TAccountFull account = client.getAccountController().getAccountStorage().get(id.left.orNull());
                item = app.getAddressBook().getItem(account.getEmail(), account.getPhone(), account.getFacebookId());
            } else {
                item = app.getAddressBook().getItem(id.right.orNull());
            }
        } else {
            item = absent();
        }
        return item;
    }

    /**
     * Both the list and the attach button are registered in initialize. On the list, only a failed
     * outgoing message gets the resend and dismiss menu. Any other view gets the attach menu.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        if (v instanceof ListView) {
            ChatMessage message = chatAdapter.getItem(info.position);
            if (message != null) {
                if (!message.isIncoming() && message.getStatus() == ChatMessage.Status.send_failed) {
                    getActivity().getMenuInflater().inflate(R.menu.fragment_chat_message, menu);
                }
            }
        } else {
            inflateAttachMenu(getActivity(), menu);
        }
    }

    /**
     * Items from the attach-button menu carry no adapter info, so this returns null for them.
     */
    @Nullable
    private ChatMessage getChatMessageByMenuItem(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        return info == null ? null : chatAdapter.getItem(info.position);
    }

    /**
     * Resend and dismiss act only on a message whose sending failed, and resend treats it as a
     * legacy message. Any other item goes first to the attach handler and then to the media
     * handler. The superclass result is always returned.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final ChatMessage chatMessage = getChatMessageByMenuItem(item);

        switch (item.getItemId()) {
            case R.id.menu_resend: {
                if (chatMessage != null && chatMessage.getStatus() == ChatMessage.Status.send_failed) {
                    ((LegacyChatMessage) chatMessage).resend();
                }
                break;
            }
            case R.id.menu_dismiss:
                if (chatMessage != null && chatMessage.getStatus() == ChatMessage.Status.send_failed) {
                    chatMessage.dismiss();
                }
                break;
            default: {
                // Handle attachment processing
                final boolean success = attachMenuHandler.handleMenuItem(item, this, FILE);
                if (!success) {
                    WiperMedia.handleAttachMenuSelected(item, this);
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Empty text is ignored. The tracked event records whether the opponent has an account id. The
     * edit box is cleared after the send attempt.
     */
    private void sendMessage(final String message) {

        if (!TextUtils.isEmpty(message)) {
            if (chat.getOpponentID().left.isPresent()) {
                track(CHAT_SEND_TAPPED(NonWiperUser.NO));
            } else {
                track(MixPanel.Event.CHAT_SEND_TAPPED(NonWiperUser.YES));
            }
            sendMessage(message, emptyList(), emptyList());
            chatControlView.clearEdit();
        }
    }

    /**
     * Proceeds when there is non-blank text, at least one file, or sharing items together with a
     * chat. The invite call and clearTopItem run before sending, so they happen even if sending
     * throws. Clearing stops a top item saved by an earlier fetch from pulling the list back up on
     * the next change. An IllegalArgumentException from the chat is shown in an error dialog.
     */
    public void sendMessage(
            final String message,
            final List<UploadData> files,
            final Collection<MediaItem> sharingItems) {
        if (isNotBlank(message) || !files.isEmpty() || (!sharingItems.isEmpty() && chat != null)) {
            try {
                socialMessageInvite(getContact(), getString(R.string.facebook_chat_message));
                getAdapter().clearTopItem();
                chat.sendMessage(message, files, sharingItems);
                outgoingMessageSound.get().start();
            } catch (IllegalArgumentException ex) {
                Android.showErrorDialog(getActivity(), ex.getMessage());
            }
        }
    }

    /**
     * Called from executor callbacks, so the menu is refreshed only while the fragment still has
     * an activity.
     */
    public void setWipeFuture(@Nullable final ListenableFuture<Void> wipeFuture) {
        this.wipeFuture = wipeFuture;
        final Activity activity = getActivity();
        if (activity != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Retries the local-contacts lookup on each call until it finds a contact. From then on, the
     * found contact is returned.
     */
    @Nonnull
    private Optional<Contact> getContact() {
        if (!contact.isPresent()) {
            final LocalContacts contacts = WiperApplication.getInstance().getLocalContacts();
            if (contacts != null && chat != null) {
                contact = fromNullable(contacts.get(chat.getOpponentID()));
            }
        }
        return contact;
    }

    /**
     * On ACTION_DOWN, the loop overwrites touchBounds for each child, so it ends holding the last
     * child's screen rectangle. For example, a child at (0, 1200) that is 1080 by 200 gives (0,
     * 1200, 1080, 1400). An ACTION_UP at raw point (500, 1300) then hides the keyboard. Any
     * ACTION_MOVE drops the rectangle first, so scrolling never hides it. Returning false lets the
     * list handle the touch as usual.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN){
            //take bounds of the children of the view
            final ViewGroup parentViewGroup = (ViewGroup) v;
            for (int i = 0; i < parentViewGroup.getChildCount(); i++) {
                final View view = parentViewGroup.getChildAt(i);
                //location where view start on the screen
                final int[] location = {0, 0};
                view.getLocationOnScreen(location);
                //location where view finish on the screen
                final int locationRight = location[0] + view.getWidth();
                final int locationBottom = location[1] + view.getHeight();
                touchBounds = new Rect(location[0], location[1], locationRight, locationBottom);
            }

        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (touchBounds != null) {
                if (touchBounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                    KeyboardUtils.hideKeyboard(getActivity());
                }
            }

        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (touchBounds != null) {
                touchBounds = null;
            }
        }
        return false;
    }

    /**
     * After each wipe-animation update, refreshes the placeholders and refetches history if fewer
     * than 10 messages remain.
     */
    @Override
    public void handleUpdate(WipeAnimation wipeAnimation) {
        updateOpponentWipedViews();
        initChat();
    }

    /**
     * The tracked call event records whether the opponent has an account id, then the control view
     * places the call.
     */
    @Override
    public void onCallClick() {
        if (chat.getOpponentID().left.isPresent()) {
            track(MixPanel.Event.CALL_OUTGOING(CallOutgoingFrom.CALL_BUTTON, NonWiperUser.NO));
        } else {
            track(MixPanel.Event.CALL_OUTGOING(CallOutgoingFrom.CALL_BUTTON, NonWiperUser.YES));
        }
        chatControlView.call();
    }

    @Override
    public void onProfileClick() {
        track(CONTACT_PROFILE_SCREEN(ViewedContactProfileFrom.PROFILE_BUTTON));
        showContactInfo();
    }

    /**
     * Matches only legacy messages whose xmpp id equals the given one. ObjectUtils.equals treats
     * two nulls as equal.
     */
    private static class HasSameJID implements Predicate<Object> {
        private final String JID;

        @Override
        public boolean apply(final Object input) {
            boolean matches = false;
            if (input instanceof LegacyChatMessage) {
                matches = ObjectUtils.equals(JID, ((LegacyChatMessage) input).getXmppID());
            }
            return matches;
        }

        private HasSameJID(final String JID) {
            this.JID = JID;
        }

        public static HasSameJID of(final String JID) {
            return new HasSameJID(JID);
        }
    }

    /**
     * Treats any input that is not a ChatMessage as a CallRecord when reading its id. The ids are
     * compared null-safely.
     */
    private static class HasSameID implements Predicate<Object> {
        private final FlakeId ID;

        private FlakeId getID(Object item) {
            return item instanceof ChatMessage ? (FlakeId) ((ChatMessage) item).getID() : ((CallRecord) item).getID();
        }

        @Override
        public boolean apply(final Object input) {
            return ObjectUtils.equals(this.ID, getID(input));
        }

        private HasSameID(final FlakeId ID) {
            this.ID = ID;
        }

        public static HasSameID of(final FlakeId ID) {
            return new HasSameID(ID);
        }
    }

    /**
     * Plays the incoming sound with vibration for each message. It is registered only between
     * onResume and onPause.
     */
    private class IncomingMessageNotifier implements IncomingMessageListener {
        @Override
        public void onIncomingMessage(Chat chat, ChatMessage chatMessage) {
            incomingMessageSound.get().start();
        }
    }

    /**
     * The control view notifies this observer on a send. The current edit text is then passed to
     * sendMessage, which ignores empty text.
     */
    private class ChatControlListener implements Observer<ChatControlView> {
        @Override
        public void handleUpdate(final ChatControlView updatedObject) {
            final Editable editable = updatedObject.getMessageEdit().getText();
            sendMessage(editable.toString());
        }
    }

    /**
     * Uses its target chat fragment's contact and wipe(). Public and static, so the framework can
     * make it again when the activity is re-created (e.g. on rotation); a rebuilt target has no
     * chat, so the rebuilt dialog shows nothing, as that fragment does.
     */
    public static class WipeDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final ChatFragment chatFragment = (ChatFragment) getTargetFragment();
            if (chatFragment.chat == null) {
                setShowsDialog(false);
                return null;
            }
            final Optional<String> contactName = chatFragment.getContact().transform(getName);
            final String body = getString(R.string.wipe_dialog_body,
                    contactName.isPresent() ? contactName.get() : getString(R.string.unknown_user));
            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.wipe_dialog_title)
                    .setMessage(body)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            chatFragment.track(DISMISS_CHAT_PANEL(ChatPanelTappedOn.WIPE));
                        }
                    })
                    .setPositiveButton(R.string.wipe_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            chatFragment.track(CHAT_WIPE_CONFIRM_TAPPED);
                            // Confirming also turns the confirmation dialog off in the settings.
                            WiperApplication.getInstance().getSettings().disableWipeConfirmation();
                            chatFragment.wipe();
                        }
                    })
                    .create();
        }
    }

    /**
     * Downloads the attachment, then opens the file with its content type on success or shows an
     * exception dialog on failure. Both callbacks run on the app executor and use the activity
     * captured at creation. The future is also returned to the caller.
     */
    private static class DownloadAttachment implements AttachmentView.DownloadAttachmentFunction {
        private final Activity activity;

        @Override
        public ProgressListenableFuture<File> apply(final Attachment attachment) {
            final ProgressListenableFuture<File> file = attachment.download();

            Futures.addCallback(file, new FutureCallback<File>() {
                @Override
                public void onSuccess(final File result) {
                    AndroidFileUtils.openFile(activity, result, attachment.getContentType());
                }

                @Override
                public void onFailure(final Throwable t) {
                    Android.showExceptionDialog(activity, t);
                }
            }, WiperApplication.getInstance().getExecutor());

            return file;
        }

        public DownloadAttachment(final Activity activity) {
            this.activity = activity;
        }
    }


    /**
     * Adds two things to the shared chat adapter: unread incoming messages are marked read as they
     * are bound, and a saved top item is reselected after each data change.
     */
    private class ChatAdapter extends com.ralvera.android.ui.adapter.chat.ChatAdapter {
        /**
         * Item that was first in the list when the last history fetch began. It stays absent until
         * fetchOlder saves one and after a send clears it.
         */
        private Optional<Object> topItem = absent();

        /**
         * Each bind of an unread incoming message dismisses its notification. If the message has a
         * timestamp, the whole chat is marked read. This repeats on each bind until the status
         * becomes read.
         */
        @Nonnull
        @Override
        protected ChatMessageContainer bindView(
                final ChatMessageContainer view,
                final ChatMessage chatMessage) {

            if (chatMessage.getStatus() != ChatMessage.Status.read) {
                if (chatMessage.isIncoming()) {
                    if (notificationService != null) {
                        notificationService.dismissMessage(chatMessage.getAuthor(), (FlakeId) chatMessage.getID());
                    }
                    if (chatMessage.getTimestamp() != null && chat != null) {
                        chat.markAsRead();
                    }
                }
            }

            return super.bindView(view, chatMessage);
        }

        /**
         * Runs the restore after the superclass has applied the change, so indexOf sees the new
         * item order.
         */
        @Override
        protected void notifyDataSetChangedDirectly() {
            super.notifyDataSetChangedDirectly();
            updateScrollPositionIfNeeded();
        }

        /**
         * An empty adapter stores absent, so nothing is reselected afterwards.
         */
        public void saveTopItem() {
            topItem = getCount() == 0 ? absent() : fromNullable(getItem(0));
        }

        public void clearTopItem() {
            if (topItem.isPresent()) {
                topItem = Optional.absent();
            }
        }

        /**
         * Reselects the saved item at its new index. For example, if it was at 0 and 20 older
         * items came in, it is now at 20. Index -1, meaning the item is gone, changes nothing.
         */
        public void updateScrollPositionIfNeeded() {
            if (topItem.isPresent()) {
                final int position = indexOf(topItem.get());
                if (position >= 0) {
                    setSelection(position);
                }
            }
        }

        /**
         * Selects the last row. A count of 30 selects 29, and an empty adapter is left alone.
         */
        public void scrollToBottom() {
            int count = getCount();
            if (count > 0) {
                setSelection(count - 1);
            }
        }

        public void scrollToMessageByID(@Nonnull FlakeId ID) {
            final int position = indexOf(ID);

            if (position >= 0) {
                setSelection(position);
            }
        }

        /**
         * A message without a FlakeId is looked up by its xmpp id instead, which requires it to be
         * a legacy message.
         */
        public int indexOf(final ChatMessage item) {
            final FlakeId messageID = (FlakeId) item.getID();
            return messageID == null ? indexOf(((LegacyChatMessage) item).getXmppID()) : indexOf(messageID);
        }

        public int indexOf(final CallRecord item) {
            return indexOf(item.getID());
        }

        /**
         * Any item that is not a ChatMessage is handled as a CallRecord.
         */
        public int indexOf(final Object item) {
            return item instanceof ChatMessage ? indexOf((ChatMessage) item) : indexOf((CallRecord) item);
        }

        /**
         * Iterables.indexOf walks the adapter's items and returns -1 when none match.
         */
        private int indexOf(final FlakeId ID) {
            return Iterables.indexOf(this, HasSameID.of(ID));
        }

        private int indexOf(final String xmppID) {
            return Iterables.indexOf(this, HasSameJID.of(xmppID));
        }

        private void setSelection(int position) {
            listView.setSelection(position);
        }

        /**
         * Calls getActivity, so the adapter must be created while the fragment is attached, as
         * initialize does.
         */
        public ChatAdapter(final Chat dataView, final DownloadAttachmentFunction downloadFunction) {
            super(getActivity(), dataView, downloadFunction);
        }
    }
}
