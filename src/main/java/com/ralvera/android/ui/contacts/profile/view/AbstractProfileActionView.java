/*
 * A scroll view base for a contact profile that carries out the actions chosen on it (call,
 * message, wipe chat, mute and block), each reported to the tracker. onProfileAction hands off to
 * performAction, which opens the anchor's context menu when several accounts are given and
 * otherwise acts on the single account's id. bindAccounts turns the bound accounts into their
 * chats and wires an AccountObserver to that list, so emptyStateView is enabled only while the
 * chats hold items; it also sets blockLabel and muteSwitch from the first account's contact. The
 * observer is cleared on every rebind and on detach. activity, blockLabel, muteSwitch and
 * emptyStateView are not assigned in this class.
 */
package com.ralvera.android.ui.contacts.profile.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.AccountId;
import com.ralvera.AnalyticsEvents;
import com.ralvera.AddressBookItem;
import com.ralvera.Clearable;
import com.ralvera.CollectionUtils2;
import com.ralvera.Contact;
import com.ralvera.ContactArchive;
import com.ralvera.UiUtils;
import com.ralvera.Exceptions;
import com.google.common.collect.FluentIterable;
import com.ralvera.GeneralUtils;
import com.ralvera.IterableObservable;
import com.ralvera.CollectionUtils;
import com.ralvera.MainThreadExecutor;
import com.ralvera.MixpanelTracker;
import com.ralvera.ObservableValue;
import com.ralvera.utils.observers.Observer;
import com.ralvera.OptionalUtils;
import com.ralvera.ProfileActionHandler;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.chat.ChatActivity;
import com.ralvera.android.ui.util.activity.ActivityWithCallbacks;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.struct.TAccount;
import com.ralvera.Chat;
import com.ralvera.ViewUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProfileActionView extends NestedScrollView implements ProfileActionHandler {
    /**
     * Logger for this class
     */
    private static final Logger LOG = LoggerFactory.getLogger(AbstractProfileActionView.class);

    /**
     * Selects the branch taken in performAction's switch.
     */
    public static enum ActionType {
        SEND_MSG, CALL, WIPE_CHAT, INVITE, MUTE, BLOCK
    }

    /**
     * Watches the chat list built in bindAccounts and holds at most one observable at a time, so
     * clear knows what to detach from.
     */
    final class AccountObserver implements Clearable, Observer {
        Optional<ObservableValue<List<Chat>>> observable = Optional.absent();

        private AccountObserver() {
        }

        @Override
        public void handleUpdate(Object status) {
            // The payload is expected to be the List<Chat> created in bindAccounts; any other type
            // fails with a ClassCastException at the cast or while iterating.
            @SuppressWarnings("unchecked")
            List<Chat> chats = (List) status;

            // Sums the sizes of all chats: chats of 3 and 0 items give 3, which enables the view,
            // while no chats or only empty chats give 0 and disable it.
            int total = 0;
            for (Chat chat : chats) {
                total = chat.size() + total;
            }
            final int count = total;

            // The total is copied into a final local so the runnable can capture it, and the view
            // change goes through MainThreadExecutor instead of running on the notifying thread.
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.setEnabledView(emptyStateView, count > 0);
                }});
        }

        @Override
        public void clear() {
            // Removes itself, then clears every observer of that observable; resetting to absent
            // turns a second clear into a no-op.
            if (observable.isPresent()) {
                observable.get().removeObserver(this);
                observable.get().clearObservers();
            }
            observable = Optional.absent();
        }
    }

    /**
     * Holds the contact id in its arguments, and is public and static, so the system can recreate
     * it (e.g. on rotation).
     */
    public static final class WipeChatDialog extends DialogFragment {
        /**
         * Taken from the application instance when the fragment object is constructed, including
         * when the system recreates it.
         */
        private final MixpanelTracker tracker = WiperApplication.getInstance().tracker;

        /**
         * Only the id is stored, as a long; onCreateDialog rebuilds it with AccountId.fromLong, so
         * the two conversions must stay matched.
         */
        static WipeChatDialog create(AccountId contactId) {
            final Bundle args = new Bundle();
            args.putLong("contactId", contactId.toLong());
            final WipeChatDialog dialog = new WipeChatDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            final AccountId contactId = AccountId.fromLong(getArguments().getLong("contactId"));
            // If no contact matches the id, the dialog body uses the unknown-user string in place
            // of a name.
            String text = getString(R.string.wipe_dialog_body, UiUtils.getContactForAddress(contactId)
                    .transform(Contact.nameFunction).or(getString(R.string.unknown_user)));
            return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_launcher).setTitle(R.string.wipe_dialog_title).setMessage(text)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tracker.onEvent(AnalyticsEvents.chatOverlayDismissed(Properties.ChatPanelTappedOn.WIPE));
                    }})
                .setPositiveButton(R.string.wipe_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming closes this activity, closes the last entry on the
                        // application's back stack if it is a ChatActivity, and then starts a chat
                        // for the same contact.
                        tracker.onEvent(AnalyticsEvents.wipeConfirmation(Properties.Context.CHAT));
                        activity.finish();
                        final Activity first = CollectionUtils.getLast(WiperApplication.getInstance().activityStack.backStack);
                        if (first instanceof ChatActivity)
                            first.finish();
                        ChatActivity.startChat(activity, contactId);
                    }}).create();
        }
    }

    private final AccountObserver accountObserver = new AccountObserver();

    protected ActivityWithCallbacks activity;

    protected SwitchCompat muteSwitch;
    protected TextView blockLabel;
    /**
     * A tracker instance of this view's own, separate from the application tracker that the dialog
     * uses.
     */
    protected final MixpanelTracker tracker = new MixpanelTracker();
    protected View emptyStateView;
    protected LinearLayout contentLayout;

    public AbstractProfileActionView(Context context) {
        super(context);

        this.setBackgroundColor(context.getResources().getColor(R.color.cardview_light_background));

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));

        // NestedScrollView accepts only one direct child, so all profile rows have to go into
        // contentLayout.
        this.addView(contentLayout);
    }

    /**
     * Builds a grey section label from the profile padding dimensions; the caller is responsible
     * for adding it to a layout.
     */
    protected static View createLabel(Context context, int textId) {
        int horizontalPadding = (int) context.getResources().getDimension(R.dimen.profile_item_horizontal_padding);
        int verticalPadding = (int) context.getResources().getDimension(R.dimen.profile_item_vertical_padding);
        TextView label = new TextView(context);
        label.setText(textId);
        label.setPadding(verticalPadding, verticalPadding, verticalPadding, horizontalPadding);
        label.setTextColor(context.getResources().getColor(R.color.wiper_dark_grey));

        return label;
    }

    /**
     * Does nothing when no contact matches the id. A muted contact goes back to normal; anything
     * else becomes muted.
     */
    private void toggleMute(AccountId accountId) {
        // asSet turns the Optional into a set of zero or one contact, so the loop body runs once
        // at most.
        for (Contact contact : UiUtils.getContactForAddress(accountId).asSet()) {
            boolean muted = contact.isMuted();
            if (muted) {
                contact.setStatus(ConversationStatus.normal);
            } else {
                contact.setStatus(ConversationStatus.muted);
            }
            // The event reflects the new state: a contact that was not muted before is now muted,
            // so userMuted is sent.
            if (!muted) {
                this.tracker.onEvent(AnalyticsEvents.userMuted(Properties.MutedUserFrom.PROFILE));
            } else {
                this.tracker.onEvent(AnalyticsEvents.userUnmuted(Properties.UnmutedUserFrom.PROFILE));
            }
            MixpanelTracker.noOp();
        }
    }

    private void trackBlockState(boolean blocked) {
        if (blocked) {
            this.tracker.onEvent(AnalyticsEvents.userBlocked(Properties.BlockedUserFrom.PROFILE));
        } else {
            this.tracker.onEvent(AnalyticsEvents.userUnblocked(Properties.UnblockedUserFrom.PROFILE));
        }
        MixpanelTracker.noOp();
    }

    /**
     * Unlike toggleMute, this updates blockLabel directly, so blockLabel must be set whenever a
     * BLOCK action can arrive.
     */
    private void toggleBlock(AccountId accountId) {
        for (final Contact contact : UiUtils.getContactForAddress(accountId).asSet()) {
            // A blocked contact is unblocked at once; otherwise blocking waits for the user to
            // confirm.
            if (contact.isBlocked()) {
                contact.setStatus(ConversationStatus.normal);
                trackBlockState(false);
                this.blockLabel.setText(R.string.block);
            } else {
                new AlertDialog.Builder(getContext())
                    .setMessage(R.string.block_alert)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            blockLabel.setText(R.string.unblock);
                            contact.setStatus(ConversationStatus.blocked);
                            trackBlockState(true);
                            // After blocking, this activity closes, along with a chat activity at
                            // the end of the back stack, the same way the wipe dialog does.
                            activity.finish();
                            final Activity first = CollectionUtils.getLast(WiperApplication.getInstance().activityStack.backStack);
                            if (first instanceof ChatActivity)
                                first.finish();
                        }}).show();
            }
        }
    }

    /**
     * With several local identifiers, the choice goes to the anchor's context menu. Registering,
     * opening and then unregistering at once keeps a later long press from opening it again. With
     * exactly one identifier, e-mails are checked before phones, so an identifier in both lists is
     * invited by e-mail; an identifier in neither, or an empty set, does nothing.
     */
    protected final void showInviteOptions(AddressBookItem contact, View anchor) {
        Set<String> localIdentifiers = contact.getLocalIdentifiers();
        int numberOfIdentifiers = localIdentifiers.size();

        if (numberOfIdentifiers > 1) {
            this.activity.registerForContextMenu(anchor);
            this.activity.openContextMenu(anchor);
            this.activity.unregisterForContextMenu(anchor);
        } else if (numberOfIdentifiers == 1) {
            String identifier = CollectionUtils.getFirst(localIdentifiers, null);

            if (contact.getEmails().contains(identifier)) {
                this.tracker.onEvent(AnalyticsEvents.userInvited(Properties.InvitationSource.INVITE_CONTACT_INFO,
                    Properties.InvitationMethod.EMAIL));
                contact.getDisplayName();
                UiUtils.inviteOneByEmail(this.activity, identifier);
            } else if (contact.getPhones().contains(identifier)) {
                this.tracker.onEvent(AnalyticsEvents.userInvited(Properties.InvitationSource.INVITE_CONTACT_INFO,
                    Properties.InvitationMethod.SMS));
                UiUtils.inviteBySms(this.activity, Collections.singletonList(identifier));
            }
        }
    }

    protected final void bindAccounts(Iterable<? extends TAccount> accounts) {
        // The ids keep the iteration order of accounts, and the first one decides the block and
        // mute state shown below.
        FluentIterable<AccountId> accountIds = FluentIterable.from(accounts).transform(TAccount.getID);

        // With no contact archive available the loop never runs, so nothing is bound and the
        // current observer is not cleared.
        for (ContactArchive storage : WiperApplication.getInstance().getContactArchiveOptional().asSet()) {
            // Maps each account id to its contact, keeping only ids that have one, then to
            // its chat.
            FluentIterable<Chat> chats = FluentIterable.from(accountIds).transform(storage.contactLookup).filter(OptionalUtils.isPresentPredicate)
                .transform(OptionalUtils.<Contact>optionalValueFunction()).transform(Contact.chatFunction);

            // The old observable is detached before the new one takes its place, so a rebind
            // leaves no stale list driving emptyStateView.
            this.accountObserver.clear();

            ObservableValue<List<Chat>> observable = new IterableObservable(chats);
            this.accountObserver.observable = Optional.of(observable);

            // Notifying right after subscribing gives emptyStateView its initial enabled state
            // without waiting for a change.
            observable.addObserver(this.accountObserver);
            observable.notifyObservers();

            // Runs once only when there is a first id and a contact for it; the null checks let
            // views without a block label or mute switch still bind.
            for (Contact contact : OptionalUtils.flatMapOptional(CollectionUtils2.firstOrAbsent(accountIds), UiUtils.contactByAddress).asSet()) {
                if (this.blockLabel != null) {
                    this.blockLabel.setText(contact.isBlocked() ? R.string.unblock : R.string.block);
                }
                if (this.muteSwitch != null) {
                    this.muteSwitch.setChecked(contact.isMuted());
                }
            }
        }
    }

    @Override
    public final void onProfileAction(Set<? extends TAccount> accounts, View anchor, ActionType actionType) {
        performAction(accounts, anchor, actionType);
    }

    protected final void performAction(Set<? extends TAccount> accounts, final View anchor, ActionType actionType) {
        // With more than one account, the anchor's context menu opens and actionType is ignored.
        // An empty set yields a null first account and returns without doing anything.
        int size = accounts.size();

        if (size > 1) {
            this.activity.registerForContextMenu(anchor);
            this.activity.openContextMenu(anchor);
            this.activity.unregisterForContextMenu(anchor);
            return;
        } else {
            TAccount account = (TAccount) CollectionUtils.getFirst(accounts, null);

            if (account == null) {
                return;
            }

            AccountId accountId = account.getID();

            // A null type is only logged, with a new exception described so the log carries a
            // stack trace.
            if (actionType == null) {
                LOG.error("Can't run action of type null. {}", GeneralUtils.describeThrowable(new IllegalStateException()));
            } else {
                switch (actionType) {
                    case CALL: {
                        this.tracker.onEvent(AnalyticsEvents.outgoingCall(Properties.CallOutgoingFrom.CONTACT_INFO,
                            false));
                        UiUtils.startCall(this.activity, accountId);
                        break;
                    }
                    case SEND_MSG: {
                        this.tracker.onEvent(AnalyticsEvents.chatStarted(Properties.ChatInitiatedFrom.CONTACT_DETAILS_SCREEN));
                        UiUtils.openChatWithAddress(this.activity, accountId);
                        break;
                    }
                    case WIPE_CHAT: {
                        // The platform fragment manager is used because WipeChatDialog extends the
                        // platform DialogFragment; the local variable shadows the field of the
                        // same name.
                        Activity activity = this.activity;
                        WipeChatDialog.create(accountId)
                            .show(activity.getFragmentManager(), "dialog");
                        break;
                    }
                    case MUTE: {
                        toggleMute(accountId);
                        break;
                    }
                    case BLOCK: {
                        toggleBlock(accountId);
                        break;
                    }
                    default: {
                        throw Exceptions.unsupported("STUB!");
                    }}
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixpanelTracker.ignoreContext(getContext());
    }

    @Override
    public void onDetachedFromWindow() {
        MixpanelTracker.noOp();
        // Clearing the observer here stops later chat updates from posting changes to a detached
        // view.
        this.accountObserver.clear();
        super.onDetachedFromWindow();
    }
}
