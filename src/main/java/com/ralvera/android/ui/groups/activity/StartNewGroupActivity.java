/*
 * Collects a title, an optional avatar and a set of contacts, then creates a group room from them.
 * The selection field is a MemberList that the autocomplete adapter, the removal list adapter and
 * SelectionObserver all read. Each change replaces selection.members and then calls
 * notifyObservers, so the size label follows along. Contacts are added either by tapping an
 * autocomplete suggestion or from the picker result that arrives with request code 1101.
 * createGroup starts the room creation and chains any pending avatar upload onto it; once every
 * future succeeds, CreateGroupCallback closes the screen and opens the new room.
 */
package com.ralvera.android.ui.groups.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.ralvera.AccountId;
import com.ralvera.AccountStore2;
import com.ralvera.AnalyticsEvents;
import com.ralvera.ContactArchive;
import com.ralvera.Contact;
import com.ralvera.CreateRoom;
import com.ralvera.DividerItemDecoration;
import com.ralvera.FunctionCombinators;
import com.ralvera.GeneralUtils;
import com.ralvera.GroupMemberListAdapter;
import com.ralvera.GroupSizeLimitToast;
import com.ralvera.MemberList;
import com.ralvera.utils.observers.Observer;
import com.ralvera.ProgressDialogFragment;
import com.ralvera.RemoveContactAdapter;
import com.ralvera.RoomChat;
import com.ralvera.UiUtils;
import com.ralvera.TrackingFutureCallback;
import com.ralvera.UploadSource;
import com.ralvera.WeakCallbacks;
import com.ralvera.WiperClient2;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import org.apache.commons.lang3.StringUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.UAccountIDParcelable;
import com.ralvera.android.ui.util.activity.WiperActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class StartNewGroupActivity extends GroupAvatarWithTitleActivity {
	private static final Logger logger = LoggerFactory.getLogger(StartNewGroupActivity.class);

	/**
	 * Both helpers are static, have no fields and are shared by every instance; the callback gets
	 * the activity only from the Optional it is handed, never from a field.
	 */
	private static final MemberRoomMapper avatarSetter = new MemberRoomMapper();
	private static final CreateGroupCallback createCallback = new CreateGroupCallback();

	protected TextView sizeOfView;
	protected RecyclerView membersRecyclerView;
	protected AppCompatAutoCompleteTextView addMemberTextView;
	protected View iconOverview;
	private final Observer<MemberList> selectionObserver = new SelectionObserver();
	/**
	 * members is replaced with a new list on each change rather than modified, and observers are
	 * told afterwards.
	 */
	final MemberList selection = new MemberList();

	@Override
	protected final void setupAdapters() {
		super.setupAdapters();

		// Without a contact archive there is nothing to suggest or list, so the screen closes
		// instead of showing empty adapters.
		Optional<ContactArchive> sessionStateOptional = WiperApplication.getInstance().getContactArchiveOptional();
		if (sessionStateOptional.isPresent()) {
			addMemberTextView.setAdapter(new GroupMemberListAdapter(sessionStateOptional.get(), selection));
			addMemberTextView.setOnItemClickListener(new SuggestionClickListener());

			membersRecyclerView.setLayoutManager(new LinearLayoutManager(this));
			membersRecyclerView.addItemDecoration(new DividerItemDecoration(this));
			membersRecyclerView.setAdapter(new RemoveContactAdapter(selection));
		} else {
			finish();
		}
	}

	/**
	 * Creates the group: it needs a non-empty title and at least one selected member, and
	 * otherwise only shows a hint toast.
	 */
	protected final void createGroup() {
		// isBlank treats whitespace-only as empty, so a title of three spaces with three members
		// selected still only shows the hint.
		if (StringUtils.isBlank((CharSequence) titleEditText.getText().toString()) || selection.members.size() == 0) {
			UiUtils.showToastWithGravity(R.string.group_create_hint, Toast.LENGTH_SHORT, Gravity.CENTER);
		} else {
			// When ensureSession returns null, nothing is created and no message is shown.
			WiperClient2 session = WiperApplication.getInstance().ensureSession(this);
			if (session != null) {
				AccountStore2 accountStore = session.accountStore;
				String title = titleEditText.getText().toString();
				// No admins are named; only the ids of the selected members go to createRoom.
				Set<AccountId> admins = Collections.emptySet();
				ImmutableSet<AccountId> members = selection.getAccountIds();
				ListenableFuture<RoomChat> roomFuture = accountStore.createRoom(title, null, admins, members);

				// futureList starts with the room future and gains one avatar future for each
				// element of pendingSave.asSet().
				List<ListenableFuture<?>> futureList = Lists.newArrayList(roomFuture);
				// the avatar is attached once both the room and the upload are done
				for (ListenableFuture<UploadSource> avatarFuture : pendingSave.asSet()) {
					futureList.add(Futures.transformAsync(FunctionCombinators.pairFutures(roomFuture, avatarFuture), avatarSetter));
				}

				// allAsList fails as soon as any input fails, so a failed avatar step reports the
				// whole creation as failed even if the room itself was created.
				ListenableFuture<List<Object>> compositeFuture = Futures.allAsList(futureList);

				// Tracking is attached to the room future alone, so it reflects room creation
				// independently of the avatar step.
				Futures.addCallback(roomFuture, WeakCallbacks.weakCallback(this, TrackingFutureCallback.create(AnalyticsEvents.CREATED_GROUP)));
				Futures.addCallback(compositeFuture, WeakCallbacks.weakCallback(this, createCallback));

				// The progress dialog is tied to the composite future, not just the room future.
				ProgressDialogFragment.showWithResources(this,
					R.string.group_creating,
					R.string.please_wait,
					compositeFuture
				);
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 1101 is the request code of the member selection screen
		if (resultCode == Activity.RESULT_OK && requestCode == 1101) {
			// asSet yields the archive once if it is present; with no archive the picker result is
			// ignored.
			for (ContactArchive archive : WiperApplication.getInstance().getContactArchiveOptional().asSet()) {
				// A null intent leaves the selection unchanged.
				if (data != null) {
					final ArrayList<UAccountIDParcelable> parcelables =
						data.getParcelableArrayListExtra("com.ralvera.android.selected.accounts");

					// Ids that no longer map to a contact are dropped by presentInstances.
					Iterable<AccountId> accountIdIterable = Iterables.transform(parcelables, UAccountIDParcelable.toIdConverter);
					Iterable<Contact> contacts = Optional.presentInstances(
						Iterables.transform(accountIdIterable, FunctionCombinators.deferredApply(ContactArchive.CONTACT_LOOKUP, archive)));
					// The picker returns the contact tapped (it lists only contacts not yet
					// picked), which joins the previous selection, sorted.
					selection.members = MemberList.naturalOrdering.immutableSortedCopy(Iterables.concat(selection.members, contacts));
					selection.notifyObservers();
				}
			}
		} else {
			// Any other request code, and also a non-OK result for 1101, goes to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The observer is registered here and removed in onDestroy before super, so it only
		// updates sizeOfView while the activity lives.
		selection.addObserver(selectionObserver);
	}

	@Override
	protected void onDestroy() {
		selection.removeObserver(selectionObserver);

		super.onDestroy();
	}

	final class SuggestionClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			final Object item = parent.getAdapter().getItem(position);

			if (item instanceof Contact) {
				// The cap matches the 100 shown by SelectionObserver: with 99 members a tap adds
				// the 100th, and with 100 the limit toast appears instead.
				if (selection.members.size() < 100) {
					// the picked contact goes in front of the current selection
					selection.members = ImmutableList.copyOf(Iterables.concat(Collections.singleton((Contact) item), selection.members));
					selection.notifyObservers();
				} else {
					GroupSizeLimitToast.showGroupSizeLimit(StartNewGroupActivity.this);
				}

				// The query is cleared and the dropdown closed whether the contact was added or
				// refused.
				addMemberTextView.getText().clear();
				addMemberTextView.dismissDropDown();
			}
		}
	}

	final class SelectionObserver implements Observer<MemberList> {

		@Override
		public void handleUpdate(final MemberList source) {
			// sizeOfView stays null until onViewChanged binds it, so earlier notifications are
			// skipped.
			if (sizeOfView != null) {
				int size = selection.members.size();
				sizeOfView.setText(getString(R.string.size_of, size, 100));
				// For example, 3 members fills size_of with 3 and 100 and shows the label, while 0
				// members hides it.
				sizeOfView.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	static final class CreateGroupCallback implements WeakCallbacks.OptionalResultCallback {

		@Override
		public void onSuccess(final Optional resultOptional, final Object result) {
			// result is the allAsList output in futureList order: the RoomChat first, then one
			// null per avatar step, because a Void future can only hold null.
			final List<Object> futureResults = (List<Object>) result;

			// If the Optional is empty, nothing is finished or opened.
			for (WiperActivity activity : (Set<WiperActivity>) resultOptional.asSet()) {
				activity.finish();

				for (Object element : futureResults) {
					if (element instanceof RoomChat) {
						activity.navigator.openRoom(((RoomChat) element).getID());
					}
				}
			}
		}

		@Override
		public void onFailure(final Optional resultOptional, final Throwable t) {
			// On failure the error is only logged and shown in a toast; the activity stays open
			// with its input intact.
			logger.error("Failure on group creating {}", GeneralUtils.describeThrowable(t));
			UiUtils.showToast(R.string.group_create_error, Toast.LENGTH_SHORT);
		}
	}

	static final class MemberRoomMapper implements AsyncFunction<Pair<RoomChat, UploadSource>, Void> {

		@Override
		public ListenableFuture<Void> apply(final Pair<RoomChat, UploadSource> pair) {
			// Left is the created room and right is the finished upload; the returned future
			// completes when the room's editor has set the avatar.
			return pair.getLeft().getEditor().setAvatar(pair.getRight());
		}
	}
}
