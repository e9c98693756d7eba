/*
 * Builds and handles the long-press menu for a chat list. bind attaches a ListView and
 * ChatsAdapter and hooks the menu to an activity or fragment host. populateContextMenu maps the
 * pressed row to a Contact, keeps it in selectedItem and adds items whose titles follow its
 * archive, mute and block state. handleMenuItem acts on that stored contact and then clears it.
 * The host also supplies the navigator and the dialog context, and block and mute changes are
 * reported through the memoized tracker.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.contacts.profile.activity.ProfileActivity;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.struct.TAccount;

public class ChatItemContextMenu {
	private static final DimensionValue headerPadding = DimensionValue.of(10, TypedValue.COMPLEX_UNIT_DIP);
	/**
	 * Left when built through create with an activity, right when built with a fragment; bind and
	 * handleMenuItem branch on which side is present.
	 */
	private final Either<WiperActivity, BaseActivityFragment> host;
	/**
	 * Suppliers.memoize wraps the tracking factory; the tracker is fetched through getTracker on each
	 * use.
	 */
	private final Supplier<MixpanelTracker> analyticsSupplier = Suppliers.memoize(new TrackingFactory());
	private ChatsAdapter adapter;
	private ListView listView;
	/**
	 * The contact the open menu was built for. It is set in populateContextMenu and cleared by
	 * handleMenuItem, so a menu action with no populate before it returns false.
	 */
	private Optional<Contact> selectedItem = Optional.absent();

	private ChatItemContextMenu(WiperActivity activity) {
		this(Either.<WiperActivity, BaseActivityFragment>ofLeft(activity));
	}

	public ChatItemContextMenu(BaseActivityFragment activity) {
		this(Either.<WiperActivity, BaseActivityFragment>ofRight(activity));
	}

	private ChatItemContextMenu(Either<WiperActivity, BaseActivityFragment> host) {
		this.host = Checks.notNull(host);
	}

	private MixpanelTracker getTracker() {
		return analyticsSupplier.get();
	}

	public static ChatItemContextMenu create(WiperActivity activity) {
		return new ChatItemContextMenu(activity);
	}

	/**
	 * Every item uses group 0 and order 0, so the menu lists items in the order they are added,
	 * not by id.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
		menu.add(0, id, 0, titleRes);
	}

	private void trackBlockState(boolean blocked) {
		MixpanelTracker tracker = getTracker();
		if (blocked) {
			tracker.onEvent(AnalyticsEvents.userBlocked(Properties.BlockedUserFrom.CHATS));
		} else {
			tracker.onEvent(AnalyticsEvents.userUnblocked(Properties.UnblockedUserFrom.CHATS));
		}
		MixpanelTracker.noOp();
	}

	/**
	 * Guards to correctly handle header views and other adapter aberrations,
	 * which may be necessary in inheritors.
	 * @param listPosition list view position of an item
	 * @param listView current list view
	 * @return position within the adapter's data set, calculated from listview position
	 */
	protected int toAdapterPosition(int listPosition, ListView listView) {
		return listPosition;
	}

	public final void populateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Optional<ContactArchive> archiveOpt = WiperApplication.getInstance().getContactArchiveOptional();
		// Does nothing until bind has set listView and adapter, for any view other than the bound
		// list, or while no contact archive is available.
		if (listView == null || adapter == null || v != listView || !archiveOpt.isPresent()) {
			return;
		}

		ContactArchive archive = archiveOpt.get();
		// Example: with one header view, pressing list row 3 gives adapter position 2 in the
		// ChatsListFragment override and stays 3 in the base version.
		int vpos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		int adapterPos = toAdapterPosition(vpos, listView);
		if (adapterPos < 0 || adapterPos >= adapter.getCount()) {
			menu.close();	// sometimes contexts menu appear when clicked on header view
			return;
		}

		Contact contact = adapter.getItem(adapterPos);
		selectedItem = Optional.fromNullable(contact);
		View headerView = adapter.createItemView(adapterPos, null, listView);
		int padding = headerPadding.toPixels(headerView.getContext());
		// Horizontal padding is the full value and vertical padding is half of it: 20px gives 10px
		// top and bottom, and 21px also gives 10px by integer division.
		headerView.setPadding(padding, padding / 2, padding, padding / 2);
		menu.setHeaderView(headerView);

		boolean isArchived = archive.isContactArchived(contact);
		// System chats get only info, archive and delete; mute and block are offered for every
		// other account type.
		boolean isSystemChat = contact.getAccountType() == TAccount.Type.system;

		// Add menu items
		addMenuItem(menu, 1, R.string.contact_info);
		addMenuItem(menu, 2, (isArchived ? R.string.unarchive_chat : R.string.archive_chat));
		if (!isSystemChat) {
			addMenuItem(menu, 4, (contact.isMuted() ? R.string.unmute_notifications : R.string.mute_notifications));
			addMenuItem(menu, 5, (contact.isBlocked() ? R.string.unblock_user : R.string.block_user));
		}
		// Delete is added last, so it sits at the bottom even though its id is 3.
		addMenuItem(menu, 3, R.string.delete_chat);
	}

	/**
	 * Must run before any menu can be populated. An activity host registers the list for context
	 * menus itself, while a fragment host becomes the list's create listener, so its
	 * onCreateContextMenu forwards here.
	 */
	public final void bind(ListView listView, ChatsAdapter adapter) {
		this.listView = listView;
		this.adapter = adapter;
		if (host.left.isPresent()) {
			host.left.orNull().registerForContextMenu(listView);
		} else {
			listView.setOnCreateContextMenuListener(host.right.orNull());
		}
	}

	public final boolean handleMenuItem(MenuItem item) {
		if (!selectedItem.isPresent()) {
			return false;
		}
		final Contact contact = selectedItem.get();

		// asSet holds the archive or nothing. With no archive the action is skipped, but the
		// selection is still cleared and true is returned.
		for (ContactArchive archive : WiperApplication.getInstance().getContactArchiveOptional().asSet()) {
			switch (item.getItemId()) {
				case 1:
					// Contact Inoformation
					ChatMapNavigator navigator = (host.left.isPresent() ?
							host.left.orNull().navigator : host.right.orNull().getNavigator());
					ProfileActivity.startWithId(navigator.context, contact.getAccount().toLong());
					break;
				case 2:
					// Archive/Unarchive
					if (archive.isArchived(contact)) {
						archive.unarchive(contact);
					} else {
						archive.archive(contact);
					}
					break;
				case 3:
					// Delete Chat
					archive.unarchiveContact(contact);
					// The conversation status is applied on the main thread once the contact
					// deletion finishes.
					contact.delete().addListener(new ConversationStatusRunnable(archive, contact),
							MainThreadExecutor.getInstance());
					break;
				case 4: {
					// Mute Notifications
					boolean wasMuted = contact.isMuted();

					if (wasMuted) {
						ContactArchive.setNormal(contact);
					} else {
						ContactArchive.setStatus(contact, ConversationStatus.muted);
					}

					// After toggling, a contact that was not muted is now muted, so the mute
					// event is sent.
					final boolean isCurrentlyMuted = !wasMuted;
					MixpanelTracker tracker = getTracker();
					if (isCurrentlyMuted) {
						tracker.onEvent(AnalyticsEvents.userMuted(Properties.MutedUserFrom.CHATS));
					} else {
						tracker.onEvent(AnalyticsEvents.userUnmuted(Properties.UnmutedUserFrom.CHATS));
					}
					MixpanelTracker.noOp();
				}
					break;
				case 5:
					// Block/Unblock
					if (contact.isBlocked()) {
						ContactArchive.setNormal(contact);
						archive.unarchiveContact(contact);
						trackBlockState(false);
						break;
					}

					// Show "Block User" dialog
					FragmentActivity context = (host.left.isPresent() ? host.left.orNull() : host.right.orNull().getActivity());
					// The contact is a captured final local, so the dialog still acts on it after
					// selectedItem is cleared below; cancel leaves the status unchanged.
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ContactArchive.setStatus(contact, ConversationStatus.blocked);
							trackBlockState(true);
						}
					};
					new AlertDialog.Builder(context)
							.setMessage(R.string.block_alert)
							.setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(R.string.block, onClickListener)
							.show();
					break;
			}
		}

		// Cleared for every handled item, so each action needs a fresh long press.
		selectedItem = Optional.absent();
		return true;
	}
}
