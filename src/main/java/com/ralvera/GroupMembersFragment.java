/*
 * Handles the actions a user can take on a group's member list: adding contacts picked on another
 * screen, and a per-member context menu for chat, call, remove, profile and role change.
 * selectedAccount must hold the long-pressed member before the context menu is built, since
 * onCreateContextMenu and onMenuItemSelected act only on that account. Membership edits go through
 * the room's editor and return futures that feed a progress dialog and an analytics callback held
 * weakly against the activity.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.struct.TAccountFull;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Sets;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.UAccountIDParcelable;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.groups.activity.GroupInfoActivity;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TRoom;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * UI component that handles events from group members list.
 */
public final class GroupMembersFragment extends ActivityCallbackHandler implements View.OnCreateContextMenuListener {
	private final ChatMapNavigator navigator;

    /**
     * The uses below that need the activity itself check it for null and skip their action when it
     * has been cleared.
     */
    public final WeakReference<GroupInfoActivity> activityRef;
    final AccountStore2 roomManager;
	public final UserAccountHolder myAccount;
	public final RoomChat room;

    /**
     * The only request code this handler claims; it matches the literal 1101 tested in
     * onActivityResult.
     */
    private static final int[] requestCodes = new int[] {1101};

	/** Contact nick name & number manager */
    private final AddressBook addressBook = WiperApplication.getInstance().addressBook;

	/** Account of the clicked item in the context menu */
	public Optional<TAccount> selectedAccount = Optional.absent();

	public GroupMembersFragment(GroupInfoActivity activity, UserAccountHolder myAccount,
	                            AccountStore2 roomManager, RoomChat room) {
        activityRef = new WeakReference<GroupInfoActivity>(activity);
        navigator = new ChatMapNavigator(activity);
        this.roomManager = roomManager;
        this.room = room;
        this.myAccount = myAccount;
	}

    /**
     * Only full accounts carry an email and phone to look up in the address book; any other
     * account type yields absent.
     */
    public Optional<AddressBookItem> findContact(TAccount account) {
        Optional<AddressBookItem> contact;

        if (account instanceof TAccountFull) {
            TAccountFull userAcc = (TAccountFull)account;
            contact = addressBook.findByAnyIdentifier(userAcc.getEmail(), userAcc.getPhone());
        } else {
            contact = Optional.absent();
        }

        return contact;
    }

	/**
	 * Handles only an OK result for request 1101 with data and a live activity; anything else is
	 * passed to the superclass and its answer returned.
	 */
	@Override public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		WiperActivity activity = activityRef.get();
		boolean res = false;

        if (resultCode == Activity.RESULT_OK && requestCode == 1101 && activity != null && data != null) {
			// Unwrap new contacts

	        ArrayList<UAccountIDParcelable> newParcels = data.getParcelableArrayListExtra("com.ralvera.android.selected.accounts");

			// Parcelable IDs are converted to AccountId so they can be compared with the room's
			// members.
			Iterable<AccountId> newIds = CollectionUtils.transform(newParcels, UAccountIDParcelable.toIdConverter);

			// Remove those that are already there, except the current user

			Set<AccountId> excludedAccounts = Sets.newHashSet(CollectionUtils.filter(room.getAllMembers(),
					Predicates.not(Predicates.equalTo(myAccount.getOrganization()))));

			// Example: members {me, A, B} and picked {A, C} give excluded {A, B} and newIds {C};
			// the current user is never in the excluded set, so picking yourself is kept.
			newIds = CollectionUtils.filter(newIds, Predicates.not(Predicates.in(excludedAccounts)));

			// Invite contacts

			if (!CollectionUtils.isEmpty(newIds)) {
				// Only the filtered new IDs are sent; the same future drives the analytics
				// callback, held weakly against the activity, and the progress dialog shown below.
				ListenableFuture inviteResultFuture = room.getEditor().setMembers(Sets.newHashSet(newIds));
				Futures.addCallback(inviteResultFuture, WeakCallbacks.weakCallback(activity, TrackingFutureCallback.create(AnalyticsEvents.ADDED_CONTACT_TO_GROUP)));

				ProgressDialogFragment.showWithResources(activity, R.string.members_update, R.string.please_wait, inviteResultFuture);
			}

			// Reported as handled even when every picked contact was already a member and nothing
			// was sent.
			res = true;
		}
		else {
			res = super.onActivityResult(requestCode, resultCode, data);
		}

		return res;
	}

	/**
	 * Every handled case returns true even when no account is selected or the activity is gone;
	 * unknown items go to the superclass.
	 */
	@Override public boolean onMenuItemSelected(MenuItem item) {
		boolean res = false;

		switch (item.getItemId()) {
			case R.id.menu_chat: // Start chat
				// selectedAccount holds at most one account, so each loop here runs zero or one
				// time.
				for (TAccount account: selectedAccount.asSet()) {
					navigator.navigateToChatWithFlag(account.getID(),
							true);
				}
				res = true;
				break;
			case R.id.menu_call: // Start call
				for (TAccount account: selectedAccount.asSet()) {
					Activity activity = activityRef.get();
					if (activity != null) {
						UiUtils.startCall(activity, account.getID());
						// The outgoing call is tracked as started from group info, and only when
						// the activity was still available to start it.
						WiperApplication.getInstance().tracker.onEvent(
                            AnalyticsEvents.outgoingCall(Properties.CallOutgoingFrom.GROUP_INFO, false));
					}
				}
				res = true;
				break;
			case R.id.menu_remove: // Remove
				for (final TAccount account: selectedAccount.asSet()) {
					// Removal asks for confirmation first; the request is sent only from the
					// positive button, and cancel does nothing.
					final WiperActivity activity = activityRef.get();
					if (activity != null) {
						// Query removing

						new AlertDialog.Builder(activity).setMessage(R.string.group_remove_member_alert)
								.setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.remove,
										new DialogInterface.OnClickListener() {
											@Override public void onClick(DialogInterface dialog, int which) {
												// Removes just this one member; account and activity
												// are final locals because the listener runs later,
												// when the button is tapped.
												ListenableFuture removeResultFuture = room.getEditor().removeMembers(ArrayUtils.asSet(new AccountId[]{account.getID()}));
                                                Futures.addCallback(removeResultFuture, WeakCallbacks.weakCallback(activity, TrackingFutureCallback.create(AnalyticsEvents.REMOVED_CONTACT_FROM_GROUP)));

												ProgressDialogFragment.showWithResources(activity, R.string.members_update, R.string.please_wait, removeResultFuture);
											}
										}
								).show();
					}
				}
				res = true;
				break;
			case R.id.menu_info: // View info
				for (TAccount account: selectedAccount.asSet()) {
					navigator.navigateToProfile(account);
                }
				res = true;
				break;
			case R.id.menu_role: // Change role
				for (TAccount account: selectedAccount.asSet()) {
					AccountId accID = account.getID();
					// Toggles the role: an admin becomes a member and anyone else becomes an
					// admin. The returned value is not used, so no progress dialog or tracking
					// follows.
					room.getEditor().setRole(
							Collections.singleton(accID), room.isAdmin(accID) ? TRoom.Role.member : TRoom.Role.admin);
				}
				res = true;
				break;
			default:
				res = super.onMenuItemSelected(item);
		}

		return res;
	}

	@Override public int[] getRequestCodes() {
        return requestCodes;
    }

	/**
	 * Inflates the menu only when a member is selected. Remove and role change are visible only if
	 * the current user is admin or owner and the chosen member is not the owner; e.g. an admin
	 * long-pressing the owner sees neither.
	 */
	@Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		for (TAccount account: selectedAccount.asSet()) {
			new MenuInflater(view.getContext()).inflate(R.menu.group_member, menu);

			// Hide restricted ops

			AccountId myID = myAccount.getOrganization();
			boolean canChangeMembers = (room.isAdmin(myID) || room.isOwner(myID));
			boolean memberIsNotOwner = (room.isOwner(account.getID()) == false);

			menu.findItem(R.id.menu_remove).setVisible(canChangeMembers && memberIsNotOwner);

			MenuItem roleMenu = menu.findItem(R.id.menu_role);
			roleMenu.setVisible(canChangeMembers && memberIsNotOwner);
			// The title offers the opposite of the member's current admin state, matching the
			// toggle in onMenuItemSelected.
			roleMenu.setTitle(room.isAdmin(account.getID()) ? R.string.make_member : R.string.make_admin);
		}
	}
}
