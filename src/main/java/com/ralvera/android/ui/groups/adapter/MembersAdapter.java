/*
 * Drives a RecyclerView of group settings: a notifications card with a mute toggle, a members
 * header, one row per member and an actions card. The base class receives conversation and
 * accountsFunction, which loads the room's members, sorts them with accountSorter and copies them
 * into a list. The two leading cards shift member positions by two, and getItemCount adds three
 * rows to the loaded count. Every clickable view carries an Action tag, and one
 * ActionClickListener dispatches on that tag. The listener reaches the fragment's activity through
 * presenter.activityRef.
 */
package com.ralvera.android.ui.groups.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ralvera.AccountId;
import com.ralvera.AddressBookItem;
import com.ralvera.AnalyticsEvents;
import com.ralvera.BaseRecyclerAdapter;
import com.ralvera.Exceptions;
import com.ralvera.GroupMembersFragment;
import com.ralvera.ItemViewHolder;
import com.ralvera.LeaveGroupClickListener;
import com.ralvera.SortedAccountList;
import com.ralvera.ViewUtils;
import com.ralvera.WipeDialogFragment;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import org.apache.commons.lang3.StringUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.account.UAccountIDParcelable;
import com.ralvera.android.ui.contacts.profile.view.CategoryView;
import com.ralvera.android.ui.groups.activity.AddGroupMemberActivity_;
import com.ralvera.android.ui.groups.view.GroupMemberView;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.struct.TAccount;

import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public final class MembersAdapter extends BaseRecyclerAdapter {

	private final SortedAccountList conversation;

	private final View.OnClickListener itemClickListener = new ActionClickListener();

	private final GroupMembersFragment presenter;
	/**
	 * copyOf keeps the set's iteration order, so the order produced by accountSorter carries over
	 * into the list.
	 */
	private static final Function<Set<TAccount>, ImmutableList<? extends TAccount>> setToListMapper =
		new Function<Set<TAccount>, ImmutableList<? extends TAccount>>() {
			@Override
			public ImmutableList<? extends TAccount> apply(final Set<TAccount> input) {
				return ImmutableList.copyOf(input);
			}
		};
	private final static Function<SortedAccountList, ListenableFuture<ImmutableList<? extends TAccount>>> accountsFunction =
		new Function<SortedAccountList, ListenableFuture<ImmutableList<? extends TAccount>>>() {
			@Override
			public ListenableFuture<ImmutableList<? extends TAccount>> apply(final SortedAccountList input) {
				// This runs in three steps: load the member set, sort it with the list's
				// accountSorter, then turn it into an ImmutableList.
				ListenableFuture<Set<TAccount>> setListenableFuture = input.room.loadMembers();
				ListenableFuture<Set<TAccount>> sortedFuture = Futures.transform(setListenableFuture, input.accountSorter);
				return Futures.transform(sortedFuture, setToListMapper);
			}
		};

	public MembersAdapter(final SortedAccountList conversation, final GroupMembersFragment presenter) {
		super(conversation, accountsFunction);
		this.conversation = conversation;
		this.presenter = presenter;

		// refresh is called once from the constructor, so the first load starts as soon as the
		// adapter exists.
		refresh();
	}

	public static enum Action {
		ADD_MEMBER,
		MUTE,
		MEMBER,
		WIPE,
		EXIT,
		;
	}

	// row 0: notifications, row 1: members header, last row: actions, members in between
	@Override
	public int getItemViewType(final int position) {
		// With 4 loaded members getItemCount is 7: position 0 is type 2, position 1 is type 3,
		// positions 2 to 5 are type 0, and position 6 is type 4.
		if (position == 0) {
			return 2;
		} else if (position == 1) {
			return 3;
		} else if (position == getItemCount() - 1) {
			return 4;
		} else {
			return 0;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
		final View view;
		final Context context = viewGroup.getContext();

		switch (viewType) {
			case 2:
				// The toggle's MUTE tag routes its clicks to the MUTE case; its checked state is
				// set in onBindViewHolder.
				view = CategoryView.createWithToggle(context, R.string.mute, itemClickListener, null);
				view.setTag(Action.MUTE);
				return new ItemViewHolder<>(CategoryView.create(context, R.string.notifications, view));
			case 3:
				view = CategoryView.createAction(context, Action.ADD_MEMBER, itemClickListener);
				CategoryView categoryView = CategoryView.create(context, R.string.members, view);
				categoryView.setCardViewMargin(0, 0, 0, (int) context.getResources().getDimension(R.dimen.profile_cardview_anti_margin));
				return new ItemViewHolder<>(categoryView);
			case 4:
				CategoryView actionsView = CategoryView.createWithViews(context, R.string.actions, Lists.<View>newArrayList(
					CategoryView.createLabeledAction(context, R.string.wipe_conversation_history, Action.WIPE, itemClickListener),
					CategoryView.createLabeledAction(context, R.string.group_exit, Action.EXIT, itemClickListener)
				));
				return new ItemViewHolder<>(actionsView);
			case 0:
				view = GroupMemberView.create(context);
				view.setOnClickListener(itemClickListener);
				view.setTag(Action.MEMBER);
				return new ItemViewHolder<>(view);
			default:
				// getItemViewType only returns 0, 2, 3 or 4, so this branch is reached only with
				// some other type.
				throw Exceptions.unsupported("there is no type that matches for this adapter " + viewType);
		}
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		final ItemViewHolder holder = (ItemViewHolder) viewHolder;
		switch (holder.getItemViewType()) {
			case 3:
				CategoryView categoryView = (CategoryView) holder.view;
				// super.getItemCount is the loaded member count, not the row count; with 4
				// members, size_of is filled with 4 and 100.
				String membersTitle = categoryView.getContext().getString(R.string.size_of, super.getItemCount(), 100);
				categoryView.titleView.setText(membersTitle);
				// The header's add-member content shows only while the current user is in the
				// room.
				categoryView.setContentVisibility(conversation.isCurrentUserInRoom());
				break;
			case 4:
				CategoryView actionsCategory = (CategoryView) holder.view;
				// The WIPE action follows the same rule and is enabled only while the current user
				// is in the room.
				ViewUtils.setEnabledView(actionsCategory.findViewByAction(Action.WIPE), conversation.isCurrentUserInRoom());
				break;
			case 0:
				// The two leading rows are subtracted, so position 2 maps to member 0.
				final int accountPosition = position - 2;
				final TAccount account = (TAccount) getItem(accountPosition);
				AccountId accountId = account.getID();
				boolean isOwner = conversation.room.isOwner(accountId);
				boolean isAdmin = conversation.room.isAdmin(accountId);
				GroupMemberView memberView = (GroupMemberView) holder.view;

				// the last member row is the current user
				if (accountPosition == super.getItemCount() - 1) {
					memberView.accountBound = true;
					memberView.account = Optional.<TAccount> of(account);
					memberView.setRole(isOwner, isAdmin);
					Resources resources = memberView.getResources();
					String youLabel = resources.getString(R.string.chat_you);
					memberView.nameView.setText(youLabel);
					memberView.bindNameAndImage(youLabel, Optional.fromNullable(account.getAvatarID()));
					memberView.setCardViewMargin(memberView.cardViewAntiMargin, 0);
				} else {
					final Optional<AddressBookItem> contact = presenter.findContact(account);
					memberView.accountBound = false;
					memberView.account = Optional.<TAccount> of(account);
					memberView.setRole(isOwner, isAdmin);

					// The contact's display name is preferred; without a contact the account name
					// is used, or "" when that name is null.
					String displayName = contact.transform(AddressBookItem.DISPLAY_NAME_GETTER).or(StringUtils.defaultString(account.getName()));
					memberView.nameView.setText(displayName);
					memberView.bindNameImageAndOptions(displayName, Optional.fromNullable(account.getAvatarID()), contact);
					memberView.setCardViewMargin(memberView.cardViewAntiMargin, memberView.cardViewAntiMargin);
				}
				break;
			case 2:
				CategoryView notificationsCategory = (CategoryView) holder.view;
				SwitchCompat switchCompat = (SwitchCompat) notificationsCategory.findViewByAction(Action.MUTE);
				if (switchCompat != null) {
					switchCompat.setChecked(conversation.room.isMuted());
				}
				break;
		}
	}

	@Override
	public int getItemCount() {
		int itemCount = super.getItemCount();
		// No members means no rows at all, so the cards only appear once the members have loaded.
		if (itemCount == 0) return 0;
		return itemCount + 2 + 1;
	}

	@Override
	public long getItemId(final int position) {
		int itemCount = super.getItemCount();
		final int trueAdapterPosition = position - 2;
		// Card rows get the negative of their view type as their id: position 0 gets -2, position
		// 1 gets -3 and the actions row gets -4. Member rows use the long value of the account id.
		return position < 2 || trueAdapterPosition >= itemCount
			? getItemViewType(position) * -1L
			: ((TAccount) getItem(trueAdapterPosition)).getID().toLong();
	}

	final class ActionClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View view) {
			final Object tag = view.getTag();
			if (tag instanceof Action) {
				switch ((Action) tag) {
					case EXIT: {
						// Each case checks for a null activity and then does nothing.
						WiperActivity activity = presenter.activityRef.get();
						if (activity != null) {
							new AlertDialog.Builder(activity).setMessage(R.string.group_leave_alert)
								.setNegativeButton(android.R.string.cancel, null)
								.setPositiveButton(R.string.leave, new LeaveGroupClickListener(presenter, activity)).show();
						}
						break;
					}
					case ADD_MEMBER: {
						Activity activity = presenter.activityRef.get();
						if (activity != null) {
							// All current room members are passed as already selected, with the
							// same request code 1101 used on the new-group screen.
							Iterable iterable = Iterables.transform(presenter.room.getAllMembers(), UAccountIDParcelable.fromIdConverter);
							activity.startActivityForResult(AddGroupMemberActivity_.intent(activity)
								.selectedAccounts(Lists.newArrayList(iterable)).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).get(), 1101);
						}
						break;
					}
					case MUTE: {
						WiperActivity activity = presenter.activityRef.get();
						if (activity != null) {
							// The toggle flips the current state: muted becomes normal and
							// anything else becomes muted, and the matching analytics event is
							// sent before the status changes.
							boolean muted = presenter.room.isMuted();
							activity.trackEvent(muted ? AnalyticsEvents.UNMUTED_GROUP_NOTIFICATIONS : AnalyticsEvents.MUTED_GROUP_NOTIFICATIONS);
							presenter.room.setConversationStatus(muted ? ConversationStatus.normal : ConversationStatus.muted);
						}
						break;
					}
					case WIPE: {
						Activity activity = presenter.activityRef.get();
						if (activity != null) {
							WipeDialogFragment.newGroupInstance(presenter.room).show(activity.getFragmentManager(), "dialog");
						}
						break;
					}
					case MEMBER:
						if (view instanceof GroupMemberView) {
							GroupMemberView memberView = (GroupMemberView) view;
							Optional<TAccount> accountOptional = memberView.getAccount();
							for (TAccount account : accountOptional.asSet()) {
								// The context menu opens only when the account id differs from
								// presenter.myAccount.getOrganization(); selectedAccount is stored
								// before the menu is shown.
								if (ObjectUtils.notEqual(presenter.myAccount.getOrganization(), account.getID())) {
									presenter.selectedAccount = accountOptional;
									view.setOnCreateContextMenuListener(presenter);
									view.showContextMenu();
								}
							}
						}
						break;
					default:
						break;
				}
			}
		}
	}
}
