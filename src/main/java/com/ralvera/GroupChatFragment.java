/*
 * Shows one group room's message list and input bar, and turns user actions into messages sent to
 * that room. newInstance packs the room id and flags into arguments, onCreateView resolves the
 * room from the application's room archive, and initializeChat (once the list view exists) wires
 * the adapter, pull-to-refresh, the input controller and the first sync. onResume and onPause pair
 * up: the first registers message listeners, marks the room as open, restores the draft and clears
 * its notifications, and the second undoes these and saves the draft in a static map. Text,
 * locations, media and attachments from activity results all go through sendMessage. The wipe and
 * mute menu state is recomputed from the room and adapter whenever the menu is invalidated.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.app.notification.WiperNotificationService;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.ui.MainActivity;
import com.ralvera.android.ui.util.view.WipeableListView;
import com.ralvera.android.utils.AndroidFileUtils;
import com.ralvera.android.utils.hw.CameraUtils;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.core.struct.TRoomMessageData;

import java.io.Serializable;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Registered in initializeChat as a wipe observer on the message list, so each update it delivers
 * reaches handleUpdate and re-runs syncOnStart.
 */
@SuppressLint("Registered")
public class GroupChatFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener, Observer {

    static final Logger logger = LoggerFactory.getLogger(GroupChatFragment.class);

    // Argument keys
    public static final String EXTRA_GROUP_ID = GroupChatFragment.class.getCanonicalName() + ".groupID";
    /**
     * Keys are prefixed with the class's canonical name so they cannot clash with other entries in
     * the same arguments bundle.
     */
    public static final String EXTRA_SHOW_KEYBOARD = GroupChatFragment.class.getCanonicalName() + ".showKeyboard";
    public static final String EXTRA_WIPE_ON_START = GroupChatFragment.class.getCanonicalName() + ".wipeOnStart";
    /**
     * Holds a message id as a string; when it is blank or missing, the list opens scrolled to the
     * end instead of to that message.
     */
    public static final String EXTRA_MESSAGE_ID = GroupChatFragment.class.getCanonicalName() + ".messageID";

    // AsyncPersister

    private static final Map<FlakeId, String> drafts = Maps.newHashMap();

    // Sounds

    private static final long[] VIBRATE_PATTERN = {0, 150};
    /**
     * Static, so the supplier is built when the class initializes; WiperApplication.getInstance()
     * must already return the running application by then.
     */
    private static final Supplier<AnimationComposition> sentMessageSound = WiperApplication.getInstance()
            .soundCache.forSound(R.raw.sent_message);
    private static final Supplier<AnimationComposition> gotMessageSound = WiperApplication.getInstance()
            .soundCache.forSoundWithVibration(R.raw.got_message, VIBRATE_PATTERN);

    /**
     * Tried first in the default branch of onContextItemSelected; only items it does not handle
     * fall through to media sharing.
     */
    private static final AndroidFileUtils.MenuActionHandler attachPhotoOption =
            AndroidFileUtils.MenuActionHandler.create(R.string.attach_photo);

    // Widgets
    protected SwipeRefreshLayout refreshLayout;
    protected WipeableListView messageList;
    protected View emptyView;
    public VoiceNoteInputController inputController;

    /**
     * Screen rectangle captured on ACTION_DOWN and cleared on ACTION_MOVE; an ACTION_UP inside it
     * hides the keyboard.
     */
    private Rect touchBounds;
    // Fragment state
    private RoomMessageAdapter adapter;
    /**
     * Read from the arguments only when a room was found, then passed to inputController.bind.
     */
    private boolean showKeyboard;
    /**
     * A one-shot flag: syncOnStart consumes it and resets it to false, so a later resume does not
     * wipe again.
     */
    private boolean wipeOnStart;
    /**
     * Stays null unless the arguments carried a non-blank id; initializeChat then scrolls to that
     * message instead of the end.
     */
    private FlakeId messageId;
    /**
     * Kept so that onDestroy unregisters the same instance that initializeChat registered.
     */
    private DataSetObserver dataSetObserver;
    /**
     * True from the start of a drain until its callback runs; hasWipeableMessages reports false
     * meanwhile, so the wipe item is disabled during a wipe.
     */
    private boolean wiping;

    /** The adapter position of the message with that id (-1 when it is not loaded). */
    private int positionOf(final FlakeId id) {
        // Ids are compared by their string form. Items that are not MessageItem are skipped, so
        // with a non-message item at 0 and the wanted message at 3 the result is 3.
        final String wanted = String.valueOf(id);
        for (int position = 0; position < adapter.getCount(); position++) {
            final Object item = adapter.getItem(position);
            if (item instanceof MessageItem
                    && wanted.equals(String.valueOf(((MessageItem) item).message.getID()))) {
                return position;
            }
        }
        // scrollTo receives -1 when the requested message is not among the loaded items.
        return -1;
    }

    /**
     * Fetches older history when the room holds fewer than 10 items or is not ready. A room with 4
     * items triggers a fetch, and the wipe runs after it. A ready room with 25 items skips the
     * fetch and wipes at once if requested.
     */
    private void syncOnStart() {
        if (chat.isPresent() && (chat.get().getItemCount() < 10 || !chat.get().isReady())) {
            final ListenableFuture<Void> refresh = refreshChat();
            // Copied into a local because the field is reset to false below, before the listener
            // runs.
            final boolean wipe = wipeOnStart;
            // Read before the refresh starts, so it records whether the room had unread messages
            // when the sync began (RoomChat.size() is the unread counter).
            final boolean hasUnread = chat.get().size() > 0;

            // The listener fires when the refresh future completes, whether it succeeded or
            // failed, and runs on the application executor.
            refresh.addListener(new Runnable() {
                @Override
                public void run() {
                    if (hasUnread) {
                        adapter.headerDecor.scrollToEnd();
                    }

                    if (wipe) {
                        wipeChat();
                    }
                    // Runs after the refresh so that attachments of any newly fetched older
                    // messages are requested too.
                    loadMissingMedia();
                }
            }, WiperApplication.getInstance().getExecutor());
        } else if (wipeOnStart) {
            wipeChat();
        }
        // Cleared on both paths so that later calls from onResume or handleUpdate do not repeat
        // the wipe.
        wipeOnStart = false;
        refreshOptionsMenu();
    }

    /**
     * Returns a future that has already completed with GeneralUtils.nullVoid when there is no chat or the
     * chat cannot refresh, so callers can always attach listeners.
     */
    private ListenableFuture<Void> refreshChat() {
        ListenableFuture future;
        if (chat.isPresent()) {
            RoomChat roomChat = chat.get();
            // With nothing older to fetch, the method hands back an already-completed future and
            // shows no spinner.
            if (roomChat.hasOlder()) {
                // Called before fetchOlder starts, while the adapter still holds only the current
                // items.
                adapter.headerDecor.keepPosition();

                setRefreshing(true);

                future = roomChat.fetchOlder();

                Futures.addCallback(future, new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(@Nullable Void result) {
                        setRefreshing(false);
                        // Pull-to-refresh stays enabled only while the adapter reports more
                        // history; at the oldest message the gesture is turned off.
                        refreshLayout.setEnabled(adapter.hasMore());
                    }

                    @Override
                    public void onFailure(@Nonnull Throwable t) {
                        setRefreshing(false); // no error on fail case
                    }
                }, WiperApplication.getInstance().getExecutor());
            } else {
                // Stops the spinner a swipe gesture may have started, since no fetch will finish
                // to stop it.
                setRefreshing(false);

                future = Futures.immediateFuture(GeneralUtils.nullVoid);
            }
        } else {
            future = Futures.immediateFuture(GeneralUtils.nullVoid);
        }

        return future;
    }

    /**
     * False whenever no room is loaded; otherwise true for the room's owners and admins. The id is
     * passed through as given, null included, and canWipe uses this filter.
     */
    private final Predicate<AccountId> ownerOrAdminFilter = new Predicate<AccountId>() {
        @Override
        public boolean apply(@Nullable AccountId refOrNull) {
            return chat.isPresent() && (chat.get().isOwner(refOrNull) || chat.get().isAdmin(refOrNull));
        }
    };

    /**
     * Absent until onCreateView resolves the room. Uses go through isPresent or asSet, so with no
     * room most actions here do nothing.
     */
    Optional<RoomChat> chat = Optional.absent();
    private Optional<WiperNotificationService> notificationService = Optional.absent();

    private void wipeChat() {
        // Skips the wipe while the list's own wipe helper is active.
        if (messageList.wipeHelper.isActive()) return;

        // asSet holds zero or one room, so the body runs at most once.
        for (final RoomChat roomChat: chat.asSet()) {
            // Set before drain starts so that the menu shows the wipe item as disabled until the
            // callback clears it.
            setWiping(true);
            Futures.addCallback(roomChat.drain(), new FutureCallback<Object>() {
                @Override
                public void onSuccess(@Nullable Object result) {
                    setWiping(false);
                    refreshOptionsMenu();
                }

                @Override
                public void onFailure(@Nonnull Throwable t) {
                    logger.error("Failure on wipe group chat {}", GeneralUtils.describeThrowable(t));
                    setWiping(false);

                    // The menu refresh and the connection-lost notice are posted as a separate
                    // task on the executor instead of being run inside the failure callback.
                    WiperApplication.getInstance().getExecutor().post(new Runnable() {
                        @Override
                        public void run() {
                            refreshOptionsMenu();
                            UiUtils.showConnectionLost();
                        }
                    });
                }
            }, WiperApplication.getInstance().getExecutor());
        }
    }

    /**
     * True only when a room is present and it matches RoomChat.isMutedPredicate.
     */
    private boolean isMuted() {
        return OptionalUtils.filterOptional(chat, RoomChat.isMutedPredicate).isPresent();
    }

    /**
     * True only when a current user exists and that user's id passes the owner-or-admin filter for
     * this room.
     */
    private boolean canWipe() {
        return OptionalUtils.filterOptional(UiUtils.getCurrentUser().transform(CurrentUser.userIdGetter),
                ownerOrAdminFilter).isPresent();
    }

    private boolean hasWipeableMessages() {
        if (adapter != null) {
            // With count 0 the result is false. With count 1 it is true only when item 0 is a room
            // message whose type is not conversation_wiped. With count 5 it is true. In every case
            // it is false while a wipe is running.
            final int count = adapter.getCount();

            // a lone "conversation wiped" notice does not count as a wipeable message
            return ((count == 1
                        ? OptionalUtils.filterOptional(adapter.getRoomMessage(0).transform(RoomMessage.TYPE_FUNCTION),
                                Predicates.not(Predicates.equalTo(TRoomMessageData.Type.conversation_wiped))).isPresent()
                        : count > 0)
                    && !wiping);
        } else {
            return false;
        }
    }

    /**
     * Colors the whole title: red when the wipe action is available, light gray otherwise. Both
     * the options menu and the attach context menu use this.
     */
    private static Spannable colorize(CharSequence text, boolean active) {
        Spannable wrapper = new SpannableString(text);
        wrapper.setSpan(new ForegroundColorSpan(active ? Color.RED : Color.LTGRAY),
                0, wrapper.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return wrapper;
    }

    /**
     * Builds a GroupChatFragment2 whose arguments hold the room id as a string; onCreateView
     * parses it back with FlakeId.fromString.
     */
    public static GroupChatFragment newInstance(FlakeId chat, String messageId,
                                                boolean showKeyboardNow, boolean wipeOnStart) {
        // messageId may be null; onCreateView treats a blank or missing value as "no target
        // message".
        GroupChatFragment2.Builder builder = GroupChatFragment2.builder()
                .arg(EXTRA_GROUP_ID, chat.toString())
                .arg(EXTRA_SHOW_KEYBOARD, showKeyboardNow)
                .arg(EXTRA_WIPE_ON_START, wipeOnStart)
                .arg(EXTRA_MESSAGE_ID, messageId);
        // The instance created is the GroupChatFragment2 subclass, and it receives the bundle
        // produced by the builder.
        GroupChatFragment fragment = new GroupChatFragment2();
        fragment.setArguments(builder.args());
        return fragment;
    }

    /**
     * A null message is ignored, and with no room loaded nothing is sent.
     */
    private void sendMessage(final NewMessage message) {
        if (message != null) {
            for (final RoomChat roomChat : chat.asSet()) {
                if (adapter != null) {
                    // Requested before the send so that the list jumps to the end when the new
                    // message shows up in the adapter.
                    adapter.headerDecor.scrollToEndOnUpdate();
                }
                // send runs on the application executor, off the calling thread. The callback is
                // delivered on the main thread so it can show dialogs.
                Futures.addCallback(WiperApplication.getInstance().executor.submit(new Callable<Object>() {
                    @Override
                    public final Object call() {
                        return roomChat.send(message);
                    }
                }), new FutureCallback<Object>() {
                    @Override
                    public final void onSuccess(Object result) {
                    }

                    @Override
                    public final void onFailure(Throwable t) {
                        // The activity may be gone or finishing by the time a send fails; errors
                        // are shown only to a live one.
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            // An IllegalArgumentException from send is reported as "file too big";
                            // any other failure is shown as a general exception.
                            if (t instanceof IllegalArgumentException) {
                                AndroidHelpers.showError(activity, getString(R.string.file_too_big));
                            } else {
                                AndroidHelpers.showException(activity, t);
                            }
                        }
                    }
                }, MainThreadExecutor.getInstance());
            }
        }
    }

    /**
     * Runs only when both the room and the downloader are present. The downloader is set in
     * initializeChat, so before that this does nothing.
     */
    private void loadMissingMedia() {
        for (ImmutablePair<RoomChat, AttachmentDownloader> pair:
                OptionalUtils.zipOptionals(chat, attachmentDownloader).asSet()) {
            pair.right.requestMissingMedia(pair.left);
        }
    }

    private Optional<AttachmentDownloader> attachmentDownloader = Optional.absent();

    /**
     * refreshLayout must already be bound to the inflated view when this is called.
     */
    private void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu re-read the flag through
     * hasWipeableMessages.
     */
    private void setWiping(boolean wiping) {
        this.wiping = wiping;
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args == null) {
            chat = Optional.absent();
        } else {
            Optional<RoomArchive> archive = WiperApplication.getInstance().getRoomArchiveOptional();
            String groupId = args.getString(EXTRA_GROUP_ID);
            // An empty id or a missing archive leaves the fragment without a room.
            if (!TextUtils2.isEmpty((CharSequence) groupId) && archive.isPresent()) {
                chat = archive.get().findRoom(FlakeId.fromString(groupId));
            } else {
                chat = Optional.absent();
            }
        }

        // The room can only be present if the arguments were non-null, so reading args here is
        // safe.
        if (chat.isPresent()) {
            showKeyboard = args.getBoolean(EXTRA_SHOW_KEYBOARD);
            wipeOnStart = args.getBoolean(EXTRA_WIPE_ON_START);
            String messageRefID = args.getString(EXTRA_MESSAGE_ID);
            if (TextUtils2.isNotBlank((CharSequence) messageRefID)) {
                messageId = FlakeId.fromString(messageRefID);
            }
            // The base class inflates the real layout only when a room was found.
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // Placeholder view for a missing room; onResume then sees no room and calls
            // finishChat.
            return new View(container.getContext());
        }
    }

    @Override
    public final void onRefresh() {
        // Callbacks run on the completing thread. When there is nothing older, the future is
        // already done, so loadMissingMedia runs at once.
        Futures.addSameThreadCallback(refreshChat(), new FutureCallback<Void>() {
            @Override
            public void onSuccess(@Nullable Void result) {
                loadMissingMedia();
            }

            @Override
            public void onFailure(@Nonnull Throwable t) {
                UiUtils.showConnectionLost();
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10756: result of the location picker
        if (requestCode == 10756 && resultCode == Activity.RESULT_OK) {
            // A null place, such as when the picker returned no selection, sends nothing.
            PickedPlace place = PlacePickerHelper.getPlace(data, getActivity());

            if (place != null) {
                onEvent(AnalyticsEvents.locationSent(Properties.Context.GROUP_CHAT));
                NewMessage.Builder b = new NewMessage.Builder();
                b.location = LocationMapper.buildLocation(place);
                sendMessage(b.build());
            }
        } else if (WiperMedia.MediaSharingType.YOUTUBE.CALLBACK == requestCode
                && Activity.RESULT_OK == resultCode) {
            // The extra is expected to hold a Set of media items, which becomes the message's
            // media.
            Serializable sharingPayload = data.getSerializableExtra("com.ralvera.android.tunesTrackList");
            if (sharingPayload != null) {
                NewMessage.Builder b = new NewMessage.Builder();
                b.media = (Set) sharingPayload;
                sendMessage(b.build());
            }
        } else {
            // Any other request code goes to AndroidFileUtils; it returns absent when the result
            // is not a file pick or capture.
            final Optional<AttachmentFile> file =
                    AndroidFileUtils.handleActivityResult(getActivity(), requestCode, resultCode, data);

            if (file.isPresent()) {
                try {
                    // The content type is guessed from the file name only to choose an analytics
                    // event. Failures are logged, and the attachment is still sent below.
                    String contentType = URLConnection.guessContentTypeFromName(file.get().getPathString());

                    if (requestCode == CameraUtils.CameraRequest.PHOTO.CALLBACK) {
                        onEvent(AnalyticsEvents.imageSent(Properties.ImageSource.CAMERA, Properties.Context.GROUP_CHAT));
                    } else if (requestCode == CameraUtils.CameraRequest.VIDEO.CALLBACK) {
                        onEvent(AnalyticsEvents.videoSent(Properties.VideoSource.CAMERA, Properties.Context.GROUP_CHAT));
                    } else if (requestCode == AndroidFileUtils.FileType.FILE.CALLBACK) {
                        // For a picked file, an image or video content type logs a gallery event;
                        // other types log nothing.
                        if (AndroidFileUtils.FileType.IMAGE.isMatchingContentType(contentType)) {
                            onEvent(AnalyticsEvents.imageSent(Properties.ImageSource.GALLERY, Properties.Context.GROUP_CHAT));
                        } else if (AndroidFileUtils.FileType.VIDEO.isMatchingContentType(contentType)) {
                            onEvent(AnalyticsEvents.videoSent(Properties.VideoSource.GALLERY, Properties.Context.GROUP_CHAT));
                        }
                    }
                } catch (StringIndexOutOfBoundsException se) {
                    logger.debug("Cannot determine contentType, " +
                                    "possible wrong filename: {}, {}",
                            file.get().getPathString(), GeneralUtils.describeThrowable(se));
                } catch (Exception e) {
                    logger.error("Failed to guess content type, possibly wrong symbols in filename?, {}",
                            file.get().getPathString(), GeneralUtils.describeThrowable(e));
                }

                // Reached whether or not the content-type guess succeeded, so every returned file
                // is sent as a single attachment.
                NewMessage.Builder b = new NewMessage.Builder();
                b.attachments = Collections.singletonList(file.get());
                sendMessage(b.build());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Exactly one of mute and unmute is visible, chosen by isMuted.
        final MenuItem mute = menu.findItem(R.id.menu_mute_notifications),
                unmute = menu.findItem(R.id.menu_unmute_notifications);
        mute.setVisible(!isMuted());
        unmute.setVisible(isMuted());

        // The wipe item is visible only to owners and admins, and is enabled and shown in red only
        // when there is something to wipe.
        boolean active = hasWipeableMessages();
        final MenuItem wipe = menu.findItem(R.id.menu_wipe);
        wipe.setTitle(colorize(wipe.getTitle(), active));
        wipe.setEnabled(active);
        wipe.setVisible(canWipe());

        final MenuItem archiveRoom = menu.findItem(R.id.menu_archive_chat);
        // The archive title is updated only when both the archive and the room are present;
        // otherwise the item keeps its inflated title.
        for (ImmutablePair<RoomArchive, RoomChat> pair: OptionalUtils.zipOptionals(WiperApplication.getInstance()
                .getRoomArchiveOptional(), chat).asSet()) {

            archiveRoom.setTitle(pair.left.isRoomArchived(pair.right)?
                    R.string.unarchive_chat : R.string.archive_chat);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Background
        getActivity().getWindow().setBackgroundDrawableResource(R.drawable.view_chat_background);
        // Click handling for the action bar's custom view
        for (ActionBar actionBar: getSupportActionBar().asSet()) {
            for (View attachButton: Optional.fromNullable(actionBar.getCustomView()).asSet()) {
                attachButton.setOnClickListener(new AttachClickListener());
            }
        }
    }

    @Override
    public final void handleUpdate(Object e) {
        // Every update from the list's wipe observer re-runs the start-up sync, including any
        // pending wipe.
        syncOnStart();
    }

    /**
     * With no main activity left, the main screen is opened before this host activity closes.
     */
    final void finishChat() {
        final Activity host = getActivity();

        // A null result means no main activity is alive, so the people screen is opened first and
        // the user does not land outside the app.
        MainActivity mainActivity = MainActivity.getInstance().get();

        if (mainActivity == null) {
            WiperApplication.getInstance().navigator.openPeople();
        }

        // Requires the fragment to be attached; getActivity() must not be null here.
        host.finish();
    }

    final class AttachClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            dismissNotifications();
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // Copies the adapter field into a local before use.
        final RoomMessageAdapter adapter = GroupChatFragment.this.adapter;
        final AdapterView.AdapterContextMenuInfo menuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // menuInfo is null for menus that did not come from a list item, such as the attach
        // button's menu; message is then absent.
        final Optional<RoomMessage> message = menuInfo == null?
                Optional.<RoomMessage>absent() : adapter.getRoomMessage(menuInfo.position);

        switch (item.getItemId()) {
            case R.id.menu_wipe:
                showWipeDialog();
                break;
            case R.id.menu_location:
                onEvent(AnalyticsEvents.SENT_LOCATION_INITIATED);
                startActivityForResult(new PlacePickerHelper.IntentBuilder().build(getActivity()), 10756);
                break;
            case R.id.menu_resend:
                // Resend and dismiss act only on messages whose status is send_failed.
                if (message.isPresent() && message.get().getStatus() == ChatMessage.Status.send_failed) {
                    ((ChatRoomMessages.RoomMessageAdapter) message.get()).resend();
                }
                break;
            case R.id.menu_dismiss:
                if (message.isPresent() && message.get().getStatus() == ChatMessage.Status.send_failed) {
                    message.get().dismiss();
                }
                break;
            // Does nothing here; onCreateContextMenu also removes this item from the attach menu.
            case R.id.menu_bitcoin:
                break;
            default:
                // Any other item is offered to the photo-attach handler first, then to media
                // sharing.
                if (!attachPhotoOption.handleMenuItem(item, this, AndroidFileUtils.FileType.FILE)) {
                    WiperMedia.handleSharingMenuItem(item, this, Properties.Context.GROUP_CHAT);
                }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public final void onStart() {
        // Both listeners are removed here and added again in onResume.
        super.onStart();
        for (RoomChat roomChat: chat.asSet()) {
            roomChat.removeMessageListener(gotMessageListener);
            roomChat.removeMessageCallback(sentMessageListener);
        }
    }

    final class MessageSubmitListener implements Observer {

        @Override
        public final void handleUpdate(final Object data) {
            // Expects the update payload to be the input controller that fired it.
            final VoiceNoteInputController controller = (VoiceNoteInputController) data;

            final String text = controller.messageEdit.getText().toString();
            // Only a completely empty string is skipped; text made only of spaces is still sent.
            if (!TextUtils.isEmpty(text)) {
                onEvent(AnalyticsEvents.chatSent(Properties.NonWiperUser.NO, Properties.Context.GROUP_CHAT));

                final NewMessage.Builder b = new NewMessage.Builder();
                b.text = text;
                sendMessage(b.build());
                // The input is cleared only after the message has been handed to sendMessage.
                inputController.clearText();
            }
        }
    }

    private final MessageSubmitListener inputListener = new MessageSubmitListener();

    protected final void initializeChat() {
        WiperApplication app = WiperApplication.getInstance();
        // The notification service may not be running; it is then absent and notification clearing
        // is skipped.
        notificationService = Optional.fromNullable(app.notificationService.service.get());

        final WiperClient currentSession = app.getCurrentSession();
        logger.debug("On initialize ralvera client instance was {}", currentSession);
        // An early return leaves the adapter null; later callers check adapter for null before
        // using it.
        if (currentSession == null || !chat.isPresent() || messageList == null) return;

        refreshLayout.setOnRefreshListener(GroupChatFragment.this);
        refreshLayout.setColorSchemeResources(R.color.wiper_aqua);

        // The session's sync scheduler serves as the attachment downloader, and its store backs
        // the attachment actions.
        final AttachmentDownloader downloader = currentSession.syncScheduler;
        final ChatAttachmentActions actions = ChatAttachmentActions.of(downloader.getStore());
        attachmentDownloader = Optional.of(downloader);

        final Activity currentActivity = getActivity();
        final RoomChat roomChat = chat.get();
        adapter = new RoomMessageAdapter(roomChat, messageList, currentSession, actions);
        messageList.setOnTouchListener(this);
        messageList.setAdapter(adapter);
        messageList.setAreHeadersSticky(false);
        messageList.setOnScrollListener(new ScrollPauseListener(ImageLoader.Tag.CHAT_LIST));
        messageList.setOnCreateContextMenuListener(GroupChatFragment.this);
        messageList.addWipeObserver(this);
        // Invalidates the menu on every data change so the wipe item follows the list contents. It
        // holds the activity that was current at this point.
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                currentActivity.invalidateOptionsMenu();
            }
        };
        adapter.registerDataSetObserver(dataSetObserver);
        // Pull-to-refresh starts enabled only when older history exists.
        refreshLayout.setEnabled(adapter.hasMore());
        setRefreshing(false);
        syncOnStart();
        inputController = new VoiceNoteInputController(getView().findViewById(R.id.chat_fragment_root),
                Properties.Context.GROUP_CHAT);
        inputController.bind(currentActivity, messageList, roomChat, showKeyboard);
        inputController.addObserver(inputListener);
        inputController.attachButton.setOnCreateContextMenuListener(GroupChatFragment.this);
        adapter.notifyDataSetChanged();

        if (adapter != null) {
            // Without a target id the list opens at the end; otherwise it scrolls to positionOf,
            // which is -1 when that message is not loaded.
            if (messageId == null) {
                adapter.headerDecor.scrollToEnd();
            } else {
                adapter.headerDecor.scrollTo(positionOf(messageId));
            }
        }

        AppSettings storage = app.storage;
        // The tooltip is shown only once: the flag is stored asynchronously, then the hint is
        // displayed around the attachment button.
        if (!storage.isWipeTooltipShown()) {
            storage.putBooleanAsync("wipe_tooltip_shown", true);

            HintCircleShape tooltipTarget =
                    new HintCircleShape(getResources().getDimensionPixelSize(R.dimen.plus_hint_radius));
            tooltipTarget.fitToTarget = false;

            new MaterialShowcaseView.Builder(currentActivity)
                    .setShape(tooltipTarget)
                    .setTarget(getView().findViewById(R.id.add_attachment_button))
                    .a()
                    .b()
                    .setContentText(R.string.chat_wipe_tooltip)
                    .c()
                    .d()
                    .setMaskColour(getResources().getColor(R.color.wiper_aqua_hint))
                    .show();
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the observers that initializeChat added, so the destroyed view no longer calls
        // back into this fragment.
        super.onDestroyView();
        if (inputController != null) {
            inputController.removeObserver(inputListener);
        }
        if (messageList != null) {
            messageList.removeWipeObserver(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the input controller lay itself out again after a rotation or other configuration
        // change.
        if (inputController != null) {
            inputController.refreshLayout();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Long presses on list items keep only the base menu; the attach menu is built for other
        // views, such as the attach button.
        if (v instanceof ListView) return; // context menu on item in list
        final Activity activity = getActivity();
        activity.getMenuInflater().inflate(R.menu.attach_a_file_menu, menu);

        // Photo and video items are removed on devices without a camera.
        if (!CameraUtils.hasCamera((Context) activity)) {
            menu.removeItem(R.id.menu_photo);
            menu.removeItem(R.id.menu_video);
        }

        menu.removeItem(R.id.menu_bitcoin);

        // The wipe item is visible only to owners and admins.
        if (canWipe()) {
            menu.findItem(R.id.menu_wipe).setVisible(true);

            // The enabled state and colored title are applied only when styled menu items are
            // supported; otherwise only visibility is set.
            if (VersionUtils.supportsStyledMenuItems()) {
                final MenuItem wipe = menu.findItem(R.id.menu_wipe);
                boolean active = hasWipeableMessages();
                wipe.setEnabled(active);
                wipe.setTitle(colorize(wipe.getTitle(), active));
            }
        } else {
            menu.findItem(R.id.menu_wipe).setVisible(false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On ACTION_DOWN the loop computes each child's screen rectangle, so touchBounds ends up
        // holding the last child's bounds. An ACTION_UP inside it hides the keyboard, and any
        // ACTION_MOVE clears it so a drag does not count as a tap.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewGroup parent = (ViewGroup)v;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int[] location = { 0 , 0 };
                child.getLocationOnScreen(location);
                touchBounds = new Rect(location[0], location[1],
                        location[0] + child.getWidth(), location[1] + child.getHeight());
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && touchBounds != null && touchBounds.contains((int) event.getRawX(), (int) event.getRawY())) {
            KeyboardUtils.hideKeyboard(getActivity());
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && touchBounds != null) {
            // mask partial gestures
            touchBounds = null;
        }
        // Returns false so the list still receives the event for scrolling and item clicks.
        return false;
    }

    /**
     * Plays the received-message sound supplier; it is registered only between onResume and
     * onPause.
     */
    private final RoomMessageListener2 gotMessageListener = new RoomMessageListener(gotMessageSound);

    private final SentMessageListener sentMessageListener = new SentMessageListener(sentMessageSound);

    @Override
    public final void onResume() {
        super.onResume();
        // Rebuilds the menu so the mute, wipe and archive items reflect the current state.
        getActivity().invalidateOptionsMenu();

        if (messageList != null) {
            // List wiping is disabled while the screen is in front and enabled again in onPause.
            messageList.disableWipe();
        }
        if (inputController != null) {
            inputController.onStart();
        }

        if (chat.isPresent()) {
            RoomChat roomChat = chat.get();
            FlakeId roomId = roomChat.getID();
            // Marks this room as the open chat; onPause clears it again.
            WiperNotificationService.setOpenChat(Optional.of(Either.<AccountId, FlakeId>ofRight(roomId)));

            // Restores text saved by onPause. The map is static, so a draft outlives this fragment
            // instance but an empty draft is not restored.
            String draft = drafts.get(roomId);
            if (inputController != null && TextUtils2.isNotEmpty(draft)) {
                inputController.setDraft(draft);
            }

            roomChat.addMessageListener(gotMessageListener);
            roomChat.addMessageCallback(sentMessageListener);

            for (WiperNotificationService service : notificationService.asSet()) {
                if (service.currentInfo.isPresent()) {
                    service.clearInfo(service.currentInfo.get());
                    service.pending.removeNotifications(WiperNotifications.RoomIdPredicate.forRoom(roomId));
                }
            }

            // Re-syncs on every resume, which also runs any pending wipe.
            syncOnStart();

        } else {
            // Without a room there is nothing to show, so the host activity is closed.
            finishChat();
        }
    }

    @Override
    public final void onPause() {
        if (messageList != null) {
            messageList.enableWipe();
        }

        WiperNotificationService.setOpenChat(Optional.<Either<AccountId, FlakeId>>absent());
        for (RoomChat chat: this.chat.asSet()) {
            if (inputController != null) {
                // Saves the current input, even when empty, keyed by room id; it overwrites any
                // earlier draft for the room.
                drafts.put(chat.getID(), inputController.messageEdit.getText().toString());
            }
            chat.removeMessageListener(gotMessageListener);
            chat.removeMessageCallback(sentMessageListener);
        }

        if (WiperApplication.getInstance().getCurrentSession() != null) {
            logger.debug("Group Chat {} became active", (Object) null);
        }

        if (inputController != null) {
            inputController.onStop();
        }
        // The fragment's own teardown runs before the base class's onPause.
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Clears the adapter and unregisters the observer added in initializeChat; skipped when
        // initializeChat returned before creating the adapter.
        if (adapter != null) {
            adapter.clear();
            adapter.unregisterDataSetObserver(dataSetObserver);
        }
        super.onDestroy();
    }

    /**
     * Does the same notification clearing as onResume, triggered here by the attach button.
     */
    final void dismissNotifications() {
        for (RoomChat chat: this.chat.asSet()) {
            for (WiperNotificationService service : notificationService.asSet()) {
                if (service.currentInfo.isPresent()) {
                    service.clearInfo(service.currentInfo.get());
                    service.pending.removeNotifications(WiperNotifications.RoomIdPredicate.forRoom(chat.getID()));
                }
            }
        }
    }

    final void showGroupInfo() {
        for (RoomChat chat: this.chat.asSet()) {
            WiperApplication.getInstance().navigator.navigateToGroupInfo(chat.getID());
        }
    }

    final void showWipeDialog() {
        for (RoomChat chat: this.chat.asSet()) {
            // The analytics event is logged when the dialog is opened, before the user confirms
            // anything.
            onEvent(AnalyticsEvents.conversationHistoryWiped(Properties.Context.GROUP_CHAT));
            WipeDialogFragment.newGroupInstance(chat)
                    .show(getActivity().getFragmentManager(), "dialog");
        }
    }

    /**
     * Safe to call when detached; it does nothing without an activity.
     */
    public final void refreshOptionsMenu() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }
}
