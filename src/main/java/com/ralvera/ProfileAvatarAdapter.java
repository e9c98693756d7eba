/*
 * Feeds a RecyclerView with the user's avatars behind two fixed rows: a plus button at position 0
 * and an upload slot at position 1, followed by one row per avatar id from an observable source.
 * Clicks and long clicks record the chosen avatar in selectedAvatar and open a context menu whose
 * items come back through handleAvatarMenuItem to delete, view or make primary an avatar, or to
 * pick a new image. A picked image returns as an activity result, is loaded into an UploadSource,
 * shown in the upload slot while pendingImage is set, uploaded, and then made primary. Pending
 * server calls mark their avatar busy in loadingAvatars, which rebinding reads to restore the
 * spinner on whatever holder now shows that avatar.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.gallery.ImageContainer;
import com.ralvera.android.ui.util.activity.ActivityWithCallbacks;
import com.ralvera.android.ui.util.avatars.WiperAvatarView;
import com.ralvera.android.utils.AndroidFileUtils;
import com.ralvera.android.utils.hw.CameraUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileAvatarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

private static final Logger logger = LoggerFactory.getLogger(ProfileAvatarAdapter.class);

/**
 * Taken from the application instance once, when the class loads, and shared by every adapter.
 */
private static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;
/**
 * Runs the future callbacks below, so selection, busy state and notify calls happen on this
 * executor's thread.
 */
private static final MainThreadExecutor	mainExecutor	= WiperApplication.getInstance().getExecutor();
/**
 * Handles the image-choosing menu items ahead of the adapter's own cases in handleAvatarMenuItem.
 */
private static final AndroidFileUtils.MenuActionHandler fileChooser = AndroidFileUtils.MenuActionHandler.create(R.string.choose_avatar);

/**
 * The only request codes ProfileActivityResultHandler claims: the camera photo and the image file
 * pick.
 */
private static final int[] requestCodes = new int[]{
					CameraUtils.CameraRequest.PHOTO.CALLBACK,
					AndroidFileUtils.FileType.IMAGE.CALLBACK
				};

private static final int PLUS_BUTTON_TYPE = 0;
private static final int UPLOAD_AVATAR_TYPE = 1;
private static final int REGULAR_AVATAR_TYPE = 2;

/**
 * Fixed row layout: plus button at 0, upload slot at 1, and avatar i at i + 2; with 3 avatars
 * getItemCount is 5 and position 4 shows avatars.get(2).
 */
private static final int PLUS_BUTTON_POS = 0;
private static final int UPLOAD_AVATAR_POS = PLUS_BUTTON_POS + 1;
private static final int REGULAR_AVATAR_START = UPLOAD_AVATAR_POS + 1;

private final AvatarUploadCallback uploadCallback;
private final AvatarClickListener avatarClickListener;
private final AvatarLongClickListener avatarLongClickListener;
private final AvatarContextMenuOpener contextMenuOpener;

	private final int avatarSizePx;
	private final WeakReference<ActivityWithCallbacks> callbacksRef;
	private final AvatarListObserver avatarsObserver;
	private final ObservableValue2<ImmutableList<FlakeId>> avatarsSource;
	/**
	 * The avatars as the adapter was last told of them, on the main thread: the source changes on
	 * other threads before that.
	 */
	private ImmutableList<FlakeId> avatars;
	/**
	 * Avatars with a delete or set-primary call in flight; kept apart from the holders because a
	 * holder can be recycled while the call runs.
	 */
	private final HashSet<FlakeId> loadingAvatars;
/**
 * Which holder currently shows which avatar, in both directions, so setAvatarBusy can reach the
 * view and onViewRecycled can drop a holder by value.
 */
private final HashBiMap<FlakeId, AvatarViewHolder> holdersByAvatar;

/**
 * Avatar the last click or long click targeted; absent when the tapped view had no avatar tag.
 */
private Optional<FlakeId> selectedAvatar;
/**
 * Set while an upload runs: the upload slot shows this file and the plus button is disabled.
 */
private Optional<UploadSource> pendingImage;

public ProfileAvatarAdapter(ObservableValue2<ImmutableList<FlakeId>> avatarsSource, ActivityWithCallbacks activity) {
	loadingAvatars = new HashSet<FlakeId>();
	holdersByAvatar = HashBiMap.create();
	selectedAvatar = Optional.absent();
	pendingImage = Optional.absent();
	this.avatarsSource = avatarsSource;
	// Weak so the adapter does not keep the activity alive; every use goes through
	// OptionalUtils.fromReference and skips work once it is gone.
	this.callbacksRef = new WeakReference<ActivityWithCallbacks>(activity);
	this.avatarSizePx = activity.getResources().getDimensionPixelOffset(R.dimen.avatar_size);
	this.uploadCallback = new AvatarUploadCallback(this);
	this.avatarClickListener = new AvatarClickListener(this, activity);
	this.avatarLongClickListener = new AvatarLongClickListener(this);
	this.contextMenuOpener = new AvatarContextMenuOpener(activity);
	this.avatarsObserver = new AvatarListObserver(this);
	// The observer is registered before the first read, so a change after that read still reaches
	// avatars.
	avatarsSource.addObserver(avatarsObserver);
	avatars = avatarsSource.get();
	activity.addCallbackHandler(new ProfileActivityResultHandler());
	// Row ids come from getItemId.
	setHasStableIds(true);
}

/**
 * Receives results and menu selections forwarded by the activity.
 */
final class ProfileActivityResultHandler extends ActivityCallbackHandler {
	@Override
	public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that failed or carry another request code go to the default handling; ours are
		// claimed with true even when nothing could be loaded.
		if (resultCode != Activity.RESULT_OK || !ArrayUtils.contains(getRequestCodes(), requestCode)) {
		} else {
			for (final ActivityWithCallbacks activity : OptionalUtils.fromReference(callbacksRef).asSet()) {
				// The body runs only when the zipped Optional of the current session and the file
				// taken from the result is present.
				for (final ImmutablePair<WiperClient, AttachmentFile> wrappedResult : OptionalUtils.zipOptionals(
					Optional.fromNullable(WiperApplication.getInstance().getCurrentSession()),
					AndroidFileUtils.handleActivityResult(activity, requestCode, resultCode, data)).asSet()) {

					// The loaded upload source is handled by ImagePickCallback on mainExecutor.
					Futures.addCallback(
						AvatarLoader.load(
							wrappedResult.getLeft().api,
							wrappedResult.getRight()),
						new ImagePickCallback(requestCode, activity),
						mainExecutor);
				}
			}
			return true;
		}
		return super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final boolean onMenuItemSelected(MenuItem item) {
		// Uses the avatar recorded by the last click or long click; items this adapter does not
		// handle fall through to the default.
		return ProfileAvatarAdapter.this.handleAvatarMenuItem(item, selectedAvatar) || super.onMenuItemSelected(item);
	}

	@Override
	public final int[] getRequestCodes() {
		return requestCodes;
	}

	@Override
	public final void onToggle(boolean visible) {
		super.onToggle(visible);
		// Detaches the avatar list observer on every toggle, so later source changes no longer
		// reach avatars or refresh the list.
		avatarsSource.removeObserver(avatarsObserver);
	}
}

/**
 * Turns a loaded image into an avatar upload; the request code decides whether analytics report it
 * as camera or gallery.
 */
final class ImagePickCallback implements FutureCallback {

	private final int requestCode;
	private final WeakReference<Activity> activityRef;

	public ImagePickCallback(int requestCode, Activity activity) {
		this.requestCode = requestCode;
		this.activityRef = new WeakReference<Activity>(activity);
	}

	@Override
	public final void onSuccess(Object result) {
		UploadSource uploadSource = (UploadSource) result;

		// Nothing is uploaded or shown when there is no current user.
		for (final CurrentUser currentUser : UiUtils.getCurrentUser().asSet()) {
			final Properties.ImageSource imageSource =
				(CameraUtils.CameraRequest.PHOTO.CALLBACK == requestCode) ? Properties.ImageSource.CAMERA
				: Properties.ImageSource.GALLERY;
			MixpanelTracker.notifyListeners(activityRef, AnalyticsEvents.avatarChanged(imageSource));

			ProgressFuture future = currentUser.uploadAvatar(uploadSource);
			// Set before the refresh so the upload slot binds with this file and the plus button
			// binds disabled.
			pendingImage = Optional.<UploadSource>of(uploadSource);
			// AvatarUploadCallback clears pendingImage again on success or failure.
			Futures.addCallback(future, uploadCallback, mainExecutor);
			ProfileAvatarAdapter.this.notifyDataSetChanged();
		}
	}

	@Override
	public final void onFailure(Throwable e) {
		logger.error("Failed to get new avatar due to error ", e);
	}
}

private void setPrimaryAvatar(Optional<FlakeId> avatarId) {
	for (final ImmutablePair<CurrentUser, FlakeId> optional : OptionalUtils.zipOptionals(
		UiUtils.getCurrentUser(), avatarId).asSet()) {

		// A future that is already done never marks the avatar busy; the callback clears busy
		// state either way.
		ListenableFuture future = optional.getLeft().setAvatarAsFirstAlbumItem(avatarId.get());
		setAvatarBusy(optional.getRight(), !future.isDone());
		Futures.addCallback(future, new AvatarActionCallback(optional.getRight(), R.string.set_as_primary_avatar_error),
			mainExecutor);
	}
}

/**
 * Ends the busy state of one avatar after a delete or set-primary call, showing the given error
 * string as a toast on failure.
 */
final class AvatarActionCallback implements FutureCallback {

	private final FlakeId avatarId;
	private final int errorResId;

	public AvatarActionCallback(FlakeId avatarId, int errorResId) {
		this.avatarId = avatarId;
		this.errorResId = errorResId;
	}

	@Override
	public final void onSuccess(Object result) {
		setAvatarBusy(avatarId, false);
	}

	@Override
	public final void onFailure(Throwable e) {
		setAvatarBusy(avatarId, false);
		UiUtils.showToast(errorResId, Toast.LENGTH_SHORT);
	}
}

/**
 * Shows or hides the spinner on the holder bound to this avatar, if any, and records the state in
 * loadingAvatars so a holder bound later gets the same look.
 */
private void setAvatarBusy(FlakeId avatarId, boolean busy) {
	for (final AvatarViewHolder holder : Optional.fromNullable(holdersByAvatar.get(avatarId)).asSet()) {
		ViewUtils.setVisibleOrGone(holder.spinner, busy);
		AndroidHelpers.setSpinning(holder.spinner, busy);
		// no context menu while the avatar is being changed
		if (!busy) {
			holder.avatarView.setOnCreateContextMenuListener(holder);
		} else {
			holder.avatarView.setOnCreateContextMenuListener(null);
		}
	}
	if (busy) {
		loadingAvatars.add(avatarId);
	} else {
		loadingAvatars.remove(avatarId);
	}
}

@Override
public final int getItemViewType(int position) {
	final int viewType;
	// Only the first two positions have their own types; every other position is an avatar row.
	switch (position) {
		case PLUS_BUTTON_POS:
			viewType = PLUS_BUTTON_TYPE;
			break;
		case UPLOAD_AVATAR_POS:
			viewType = UPLOAD_AVATAR_TYPE;
			break;
		default:
			viewType = REGULAR_AVATAR_TYPE;
			break;
	}
	return viewType;
}

@Override
public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	final RecyclerView.ViewHolder holder;
	switch (viewType) {
		case PLUS_BUTTON_TYPE: {
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			final View parentView = inflater.inflate(R.layout.profile_plus_button, parent, false);
			holder = new PlusButtonViewHolder(parentView);
			break;
		}
		case UPLOAD_AVATAR_TYPE:
		// The upload slot reuses the avatar layout, so both types get an AvatarViewHolder.
		case REGULAR_AVATAR_TYPE: {
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			final ViewGroup parentView = (ViewGroup) inflater.inflate(R.layout.profile_photo_item, parent, false);
			holder = new AvatarViewHolder(parentView);
			break;
		}
		default: {
			throw new IllegalArgumentException("unknown view type: " + viewType);
		}
	}
	return holder;
}

@Override
public final void onViewRecycled(RecyclerView.ViewHolder _holder) {
	super.onViewRecycled(_holder);
	if (_holder instanceof AvatarViewHolder) {
		AvatarViewHolder holder = (AvatarViewHolder) _holder;
		// Unbinds the recycled holder so a late setAvatarBusy cannot change a view now showing
		// something else.
		holdersByAvatar.inverse().remove(holder);
	}
}

@Override
public final void onBindViewHolder(RecyclerView.ViewHolder _holder, final int position) {
	// Out-of-range positions are only logged and leave the holder unchanged.
	if (position < 0 || position >= getItemCount()) {
		logger.error("Invalid binding position {}", position);
	} else {
		switch (position) {
			case PLUS_BUTTON_POS: {
				final PlusButtonViewHolder holder = (PlusButtonViewHolder) _holder;
				holder.button.setOnClickListener(contextMenuOpener);
				// Adding another image is blocked while one upload is pending.
				holder.button.setEnabled(!pendingImage.isPresent());
				break;
			}
			case UPLOAD_AVATAR_POS: {
				AvatarViewHolder holder = (AvatarViewHolder) _holder;
				if (pendingImage.isPresent()) {
					logger.debug("IMAGE_LOADER load file {}", pendingImage.get().getFile());

					ViewUtils.setVisibleOrGone(holder.avatarView, true);
					ViewUtils.setVisibleOrGone(holder.spinner, true);
					AndroidHelpers.setSpinning(holder.spinner, true);

					// The local file is shown resized to the avatar size in pixels and
					// centre-cropped, with a spinner until the upload ends.
					imageLoader
						.load(pendingImage.get().getFile())
						.resize(avatarSizePx, avatarSizePx)
						.centerCrop()
						.into(holder.avatarView, null);
				} else {
					ViewUtils.setVisibleOrGone(holder.avatarView, false);
					ViewUtils.setVisibleOrGone(holder.spinner, false);
					AndroidHelpers.setSpinning(holder.spinner, false);
				}
				break;
			}
			default: {
				final AvatarViewHolder holder = (AvatarViewHolder) _holder;

				FlakeId avatarId = avatars.get(position - REGULAR_AVATAR_START);
				logger.debug("IMAGE_LOADER load avatar, id {}", avatarId);
				imageLoader.load(WiperAvatar.accountThumbnail(avatarId))
					.placeholder(R.drawable.ic_blank_avatar)
					.into(holder.avatarView, null);
				// forcePut drops any older entry for this holder or this avatar, keeping the map
				// one-to-one after recycling.
				holdersByAvatar.forcePut(avatarId, holder);
				// The tag is how the click listeners and the context menu learn which avatar a
				// view shows.
				holder.avatarView.setTag(R.id.avatar_id, avatarId);

				holder.avatarView.setOnClickListener(avatarClickListener);
				holder.avatarView.setOnLongClickListener(avatarLongClickListener);
				// Restores the spinner and menu state if a call for this avatar is still running.
				setAvatarBusy(avatarId, loadingAvatars.contains(avatarId));
			}
		}
	}
}

/**
 * Holder for both the upload slot and avatar rows; it builds the edit menu for its image view.
 */
final class AvatarViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
	final WiperAvatarView avatarView;
	private final ProgressWheel spinner;
	public AvatarViewHolder(ViewGroup view) {
		super(view);
		avatarView = (WiperAvatarView) view.findViewById(R.id.image);
		avatarView.setOnCreateContextMenuListener(this);
		spinner = (ProgressWheel) view.findViewById(R.id.progress);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		for (final ActivityWithCallbacks activity : OptionalUtils.fromReference(callbacksRef).asSet()) {
			final MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.edit_avatar, menu);

			// The index is checked against the source's current list, not the adapter's copy, and
			// the primary item is hidden only for the avatar at index 0; untagged views keep it.
			Optional<FlakeId> selectedAvatarId = Optional.fromNullable((FlakeId) v.getTag(R.id.avatar_id));
			boolean firstAvatar = selectedAvatarId.isPresent()
				&& (avatarsSource.get().indexOf(selectedAvatarId.get()) == 0);
			menu.findItem(R.id.menu_set_as_primary).setVisible(!firstAvatar);
		}
	}
}

/**
 * Records the tapped avatar in the adapter before opening the menu, so the menu selection acts on
 * it; nothing happens once either reference is gone.
 */
static final class AvatarClickListener implements View.OnClickListener {

	private final WeakReference<ProfileAvatarAdapter> adapterRef;
	private final WeakReference<Activity> activityRef;

	public AvatarClickListener(ProfileAvatarAdapter adapter, Activity activity) {
		adapterRef = new WeakReference<ProfileAvatarAdapter>(adapter);
		activityRef = new WeakReference<Activity>(activity);
	}

	@Override
	public final void onClick(View v) {
		for (final ImmutablePair<ProfileAvatarAdapter, Activity> refs : OptionalUtils.zipOptionals(
			OptionalUtils.fromReference(adapterRef),
			OptionalUtils.fromReference(activityRef)).asSet()) {

			refs.getLeft().selectedAvatar = Optional.fromNullable((FlakeId) v.getTag(R.id.avatar_id));
			refs.getRight().openContextMenu(v);
		}
	}
}

static final class AvatarContextMenuOpener implements View.OnClickListener {

	private final WeakReference<Activity> activityRef;

	public AvatarContextMenuOpener(Activity activity) {
		this.activityRef = new WeakReference<Activity>(activity);
	}

	@Override
	public final void onClick(View clickedView) {
		for (final Activity activity : OptionalUtils.fromReference(activityRef).asSet()) {
			activity.openContextMenu(clickedView);
		}
		// The attempt is reported even if the activity is gone.
		MixpanelTracker.notifyListeners(activityRef, AnalyticsEvents.ATTEMPTED_CHANGE_AVATAR);
	}
}

static final class AvatarLongClickListener implements View.OnLongClickListener {

	private final WeakReference<ProfileAvatarAdapter> adapterRef;

	public AvatarLongClickListener(ProfileAvatarAdapter adapter) {
		this.adapterRef = new WeakReference<ProfileAvatarAdapter>(adapter);
	}

	@Override
	public final boolean onLongClick(View v) {
		for (final ProfileAvatarAdapter adapter : OptionalUtils.fromReference(adapterRef).asSet()) {
			adapter.selectedAvatar = Optional.fromNullable((FlakeId) v.getTag(R.id.avatar_id));
		}
		// Returning false leaves the long click unconsumed, so the view still shows its context
		// menu after the avatar is recorded.
		return false;
	}
}

final class PlusButtonViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

	private final Button button;

	public PlusButtonViewHolder(View view) {
		super(view);
		this.button = (Button) view;
		button.setOnCreateContextMenuListener(this);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		for (final ActivityWithCallbacks activity : OptionalUtils.fromReference(callbacksRef).asSet()) {
			final MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.change_avatar, menu);
			// The camera item is hidden on devices without a camera.
			menu.findItem(R.id.menu_photo).setVisible(CameraUtils.hasCamera((Context) activity));

			// a single choice is run at once instead of being shown
			ImmutableList<MenuItem> items = AndroidHelpers.getVisibleItems(menu);
			if (items.size() == 1) {
				handleAvatarMenuItem(items.get(0), Optional.<FlakeId>absent());
				// Clearing the menu leaves nothing to display, since the choice already ran.
				menu.clear();
			}
		}
	}
}

/**
 * Returns false when the activity is gone or the item is none of the handled ones; otherwise true,
 * even when delete or set primary is skipped for lack of a selected avatar.
 */
public final boolean handleAvatarMenuItem(MenuItem item, Optional<FlakeId> selectedAvatar) {
	boolean result = true;

	final Optional<ActivityWithCallbacks> activity = OptionalUtils.fromReference(callbacksRef);
	if (activity.isPresent()) {
		// The file chooser gets the first look at every item; when it handles one, the switch is
		// skipped.
		if (!fileChooser.handleMenuItem(item, activity.get(), AndroidFileUtils.FileType.IMAGE)) {

			switch (item.getItemId()) {
				case R.id.menu_delete: {
					if (selectedAvatar.isPresent()) {
						for (final ImmutablePair<CurrentUser, FlakeId> optional : OptionalUtils.zipOptionals(
							UiUtils.getCurrentUser(), selectedAvatar).asSet()) {

							ListenableFuture future = optional.getLeft().deleteAvatar(optional.getRight());
							setAvatarBusy(optional.getRight(), !future.isDone());
							Futures.addCallback(future, new AvatarActionCallback(optional.getRight(),
								R.string.delete_avatar_error), mainExecutor);
						}
					} else {
						logger.error("avatar id is required to delete avatar");
					}
					break;
				}
				case R.id.menu_view: {
					for (final ActivityWithCallbacks act : OptionalUtils.fromReference(callbacksRef).asSet()) {
						// An absent selection gives an absent uri to the editor intent.
						Optional uri = selectedAvatar.transform(ImageContainer.accountAvatarUriFunction);
						Intent intent = WiperApplication.getInstance().navigator.createAvatarEditorIntent(uri);
						act.startActivityForResult(intent, 63214);
						act.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_exit_third);
					}
					break;
				}
				case R.id.menu_set_as_primary: {
					if (selectedAvatar.isPresent()) {
						setPrimaryAvatar(selectedAvatar);
					} else {
						logger.error("avatar id is required to set avatar as primary");
					}
					break;
				}
				default: {
					result = false;
				}
			}
		}
	} else {
		result = false;
	}
	return result;
}

/**
 * Held weakly so a pending upload does not keep the adapter alive; results after it is collected
 * are dropped.
 */
static final class AvatarUploadCallback implements FutureCallback {

	private final WeakReference<ProfileAvatarAdapter> adapterRef;

	public AvatarUploadCallback(ProfileAvatarAdapter adapter) {
		adapterRef = new WeakReference<ProfileAvatarAdapter>(adapter);
	}

	@Override
	public final void onSuccess(Object result) {
		FlakeId avatarId = (FlakeId) result;
		for (final ProfileAvatarAdapter parent : OptionalUtils.fromReference(adapterRef).asSet()) {
			logger.debug("avatar has been uploaded");
			parent.pendingImage = Optional.absent();
			// Refreshes with the slot emptied and the plus button enabled before the new avatar is
			// made primary.
			parent.notifyDataSetChanged();

			parent.setPrimaryAvatar(Optional.fromNullable(avatarId));
		}
	}

	@Override
	public final void onFailure(Throwable e) {
		for (final ProfileAvatarAdapter parent : OptionalUtils.fromReference(adapterRef).asSet()) {
			logger.error("unable to upload avatar {}", GeneralUtils.describeThrowable(e));

			parent.pendingImage = Optional.absent();
			// Every failure is reported as a lost connection, whatever its cause.
			UiUtils.showConnectionLost();
			parent.notifyDataSetChanged();
		}
	}
}

@Override
public final int getItemCount() {
	// Avatar count plus the two fixed rows; never less than 2, so the plus button always shows.
	return avatars.size() + REGULAR_AVATAR_START;
}

@Override
public final long getItemId(int position) {
	final long itemId;
	switch (position) {
		case PLUS_BUTTON_POS:
			// Fixed rows use the hash of a constant string and avatars the hash of the id's text,
			// matching setHasStableIds(true).
			itemId = "PLUS_BUTTON_POS".hashCode();
			break;
		case UPLOAD_AVATAR_POS:
			itemId = "UPLOAD_AVATAR_POS".hashCode();
			break;
		default:
			itemId = avatars.get(position - REGULAR_AVATAR_START).toString().hashCode();
			break;
	}
	return itemId;
}

/**
 * Copies each delivered list into avatars and redraws every row.
 */
static final class AvatarListObserver extends ValueListener<ImmutableList<FlakeId>> {

	private final WeakReference<ProfileAvatarAdapter> adapterRef;

	public AvatarListObserver(ProfileAvatarAdapter parent) {
		this.adapterRef = new WeakReference<ProfileAvatarAdapter>(parent);
	}

	@Override
	protected final void deliver(ImmutableList<FlakeId> value) {
		logger.debug("handle onUpdate {}", value);
		for (final ProfileAvatarAdapter parent : OptionalUtils.fromReference(adapterRef).asSet()) {
			parent.avatars = value;
			parent.notifyDataSetChanged();
		}
	}
}
}
