/*
 * Turns navigation requests, including those from links parsed by WiperLinkHandler, into activity
 * starts from the held context. Most methods build an intent with a generated activity builder,
 * ActivityIntents or a plain Intent, and start it at once. Chat navigation first waits for a
 * contact lookup future. The create methods return intents without starting them. The SINGLE_TOP
 * and CLEAR_TOP pair brings back an existing instance of the target activity and finishes the
 * activities above it, instead of stacking a new copy.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.LauncherActivity;
import com.ralvera.android.ui.MainActivityTab;
import com.ralvera.android.ui.MainActivity_;
import com.ralvera.android.ui.call.AudioCallActivity_;
import com.ralvera.android.ui.call.VideoCallActivity_;
import com.ralvera.android.ui.chat.ChatActivity_;
import com.ralvera.android.ui.chats.ForwardCommand;
import com.ralvera.android.ui.chats.ForwardMessageActivity_;
import com.ralvera.android.ui.chats.SendToChatActivity_;
import com.ralvera.android.ui.chats.StartNewChatActivity_;
import com.ralvera.android.ui.contacts.profile.ConfirmEmailActivity_;
import com.ralvera.android.ui.contacts.profile.activity.MyProfileActivity_;
import com.ralvera.android.ui.contacts.profile.activity.ProfileActivity;
import com.ralvera.android.ui.gallery.AvatarEditorActivity_;
import com.ralvera.android.ui.gallery.ImageContainer;
import com.ralvera.android.ui.gallery.ImageViewerActivity_;
import com.ralvera.android.ui.groups.activity.GroupChatActivity_;
import com.ralvera.android.ui.groups.activity.GroupInfoActivity_;
import com.ralvera.android.ui.groups.activity.StartNewGroupActivity_;
import com.ralvera.android.ui.movie.activity.PremiumDescriptionActivity;
import com.ralvera.android.ui.movie.activity.WatchListActivity_;
import com.ralvera.core.struct.TAccount;

import java.net.URI;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMapNavigator implements WiperLinkHandler.LinkActions {
    final public static Logger logger = LoggerFactory.getLogger(ChatMapNavigator.class);
    /**
     * Link actions parsed by this handler call back into the methods of this navigator.
     */
    public final WiperLinkHandler linkHandler = new WiperLinkHandler(this);
    /**
     * Builds intents from the same context, and its context field is what the builders below
     * receive.
     */
    public final ActivityIntents intentFactory;
    public final Context context;

    public ChatMapNavigator(Context context) {
        this.context = Preconditions.checkNotNull(context);
        this.intentFactory = new ActivityIntents(context);
    }

    /**
     * Starts the chat only after the contact lookup succeeds. A cancelled future or a failed
     * lookup opens nothing.
     */
    private void navigateToChat(final AccountId chatId, final Optional<FlakeId> messageId, final boolean showKeyboard) {
        logger.debug("Navigating to chat with {} and to message {}", chatId, messageId);

        ListenableFuture clientFuture = UiUtils.findContactByAddress(chatId);

        if (!clientFuture.isCancelled())
        {
            // The callback runs on the application executor, not necessarily the main thread.
            Futures.addCallback(clientFuture, new FutureCallback() {
                @Override public void onSuccess(Object result) {
                    // The message id is used only when present and valid; only then are the
                    // clear-top flags set. Otherwise the chat opens with no flags.
                    if (messageId.isPresent() && messageId.get().isValid()) {
                        context.startActivity(ChatActivity_.builder(intentFactory.context)
                                .flags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .withChatId(chatId.toLong()).withMessageId(messageId.get().toString())
                                .withShowKeyboard(showKeyboard).get());
                    } else {
                        context.startActivity(ChatActivity_.builder(intentFactory.context)
                                .withChatId(chatId.toLong()).withShowKeyboard(showKeyboard).get());
                    }
                }
                @Override public void onFailure(Throwable t) { }
            }, WiperApplication.getInstance().getExecutor());
        }

    }

    @Override
    public final void confirmLogin(String user, String accessKey) {
        logger.debug("Confirming registration for email: {} with pin: ", user, accessKey);
        logger.error("Tried to confirm registration using legacy email+pin link! email = {}", user);
    }

    @Override
    public final void confirmEmail(URI host, String email, String key) {
        logger.debug("Confirming email: {} with pin: ", email, key);
        // The profile screen receives host, email and key, and activities above an existing
        // instance are cleared.
        context.startActivity(MyProfileActivity_.builder(context).host(host.toString()).email(email).key(key).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).get());
    }

    @Override
    public final void openProfile() {
        logger.debug("Navigating to profile view");
        context.startActivity(MyProfileActivity_.builder(intentFactory.context).editProfile().flags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).get());
    }

    @Override
    public final void openUserChat(AccountId chatId, Optional<FlakeId> messageId) {
        // Chats opened from links never show the keyboard.
        navigateToChat(chatId, messageId, false /*!showKeyboard*/);
    }

    public final void openGroupChat(FlakeId roomId) {
        logger.debug("Navigating to group chat, id={}", roomId);
        // Group chats always open with the keyboard shown.
        context.startActivity(GroupChatActivity_.intentBuilder(intentFactory.context).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).withGroupId(roomId.toString()).withShowKeyboard().get());
    }

    public final void navigateToChatWithFlag(AccountId chatId, boolean showKeyboard) {
        navigateToChat(chatId, Optional.<FlakeId>absent(), showKeyboard);
    }

    @Override
    public final void openRoom(FlakeId roomId) {
        openGroupChat(roomId);
    }

    /**
     * A null call uuid throws before any intent is built. FLAG_ACTIVITY_NEW_TASK lets the start
     * succeed from a non-activity context.
     */
    public final void navigateToCallScreen(String callUuid, boolean isVideo) {
        logger.debug("Navigating to call screen");
        Intent intent = isVideo ? VideoCallActivity_.builder(intentFactory.context).setUuid(Preconditions.checkNotNull(callUuid))
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK).get() :
            AudioCallActivity_.builderFor(intentFactory.context).setUuid(Preconditions.checkNotNull(callUuid)).flags(Intent.FLAG_ACTIVITY_NEW_TASK).get();
        context.startActivity(intent);
    }

    @Override
    public final void sendText(String text) {
        logger.debug("Navigating to sendTextToChat. Text: {}", text);
        // Uses the same text extra key as sendToChat, so the target reads both in one place.
        context.startActivity(new Intent(intentFactory.context, SendToChatActivity_.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.ralvera.android.textData", text));
    }

    @Override
    public final void sendToChat(Iterable<String> resources, Optional<String> text) {
        logger.debug("Navigating to sendUrisToChat. Resources: {}. Text: {}", resources, text);
        // The resources are copied into an ArrayList for the intent extra, and absent text becomes
        // a null extra.
        context.startActivity(new Intent(intentFactory.context, SendToChatActivity_.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.ralvera.android.resourceUri", Lists.newArrayList(resources))
                .putExtra("com.ralvera.android.textData", text.orNull()));
    }

    @Override
    public final void openMovie(long id) {
        context.startActivity(intentFactory.movieIntent(id, false));
    }

    @Override
    public final void openPeople() {
        logger.debug("Navigating to main activity");
        context.startActivity(intentFactory.mainIntent());
    }

    public final void navigateToWatchList() {
        context.startActivity(WatchListActivity_.createBuilder(intentFactory.context).get());
    }

    public final void navigateToOpenGroups() {
        logger.debug("Navigating to main activity");
        // The openGroups extra asks the main screen to show groups.
        context.startActivity(MainActivity_.builderFor(intentFactory.context).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).extra("openGroups", true).get());
    }

    public final void navigateToGroupInfo(FlakeId groupId) {
        context.startActivity(ActivityIntents.createIntent(intentFactory.context, GroupInfoActivity_.class).putExtra("com.ralvera.android.groupID", groupId.toString()));
    }

    public final void navigateToPremiumDescription(boolean fromFilm) {
        context.startActivity(new Intent(intentFactory.context, PremiumDescriptionActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(PremiumDescriptionActivity.FROM_FILM_EXTRA, fromFilm));
    }

    @Override
    public final void openMusicPlayer() {
        logger.debug("Navigating to music player view");
        context.startActivity(intentFactory.playerIntent());
    }

    @Override
    public final void openConfirmEmail() {
        logger.debug("Navigating to confirm email view");
        context.startActivity(ConfirmEmailActivity_.createIntentBuilder(intentFactory.context).withAutoSetEmail()
                .flags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .get());
    }

    public final void openImageViewer(ArrayList<ImageContainer> images, Optional<String> page) {
        context.startActivity(ImageViewerActivity_.intent(intentFactory.context).images(images).page(page).get());
    }

    public final void navigateToForward(ForwardCommand command) {
        // The command travels as an intent extra.
        context.startActivity(new Intent(intentFactory.context, ForwardMessageActivity_.class)
                .putExtra("com.ralvera.android.forward.command", command));
    }

    public final void navigateToProfile(TAccount account) {
        ProfileActivity.startWithAccount(context, account);
    }


    /**
     * Returns the intent for the caller to start.
     */
    public final Intent createAvatarEditorIntent(final Optional<String> email) {
        return AvatarEditorActivity_.intentBuilder(intentFactory.context).withPage(email).get();
    }

    public final Intent createVideoTabIntent() {
        return MainActivity_.builderFor(intentFactory.context).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setInitialTab(MainActivityTab.VIDEO)
                .get();
    }

    public final Intent createLauncherIntent(final String text) {
        // The text is parsed as a Uri for the launcher.
        return LauncherActivity.createIntent(intentFactory.context, Uri.parse(text));

    }

    public final void navigateToStartNewChat() {
        context.startActivity(StartNewChatActivity_.builder(intentFactory.context).get());
    }

    public final void navigateToStartNewGroup() {
        context.startActivity(ActivityIntents.createIntent(intentFactory.context, StartNewGroupActivity_.class));
    }
}
