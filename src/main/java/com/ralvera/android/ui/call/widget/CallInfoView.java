/*
 * Shows who is on a call, the call's status line and, during audio, its network quality, animating
 * between avatar, background and video layouts. setContact resolves the name and photo from the
 * address book and the contact, loads the small avatar and requests a background image that
 * arrives through AvatarTarget. setCall moves the listener to the new call and applies its state
 * at once; later notifications, delivered on the main-thread executor, repeat updateFromCall. The
 * quality and videoMode fields hold the last state shown, so redraws and animations happen only on
 * a change.
 */
package com.ralvera.android.ui.call.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.AddressBookItem;
import com.ralvera.AndroidHelpers;
import com.ralvera.AvatarDrawableFactory;
import com.ralvera.Contact;
import com.ralvera.FlakeId;
import com.ralvera.ExecutorObserver;
import com.ralvera.MainThreadExecutor;
import com.ralvera.OptionalUtils;
import com.ralvera.UiUtils;
import com.ralvera.ViewUtils;
import com.ralvera.WiperAvatar;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.ui.util.avatars.WiperAvatarView;
import com.ralvera.client.calls.Call;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallInfoView extends LinearLayout {

	/**
	 * Receives the background image. A null bitmap, or one smaller than the minimum size in either
	 * dimension, is ignored and the small avatar stays.
	 */
	final class AvatarTarget implements Target{
		@Override
		public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			if ((bitmap == null) || (bitmap.getWidth() < backgroundMinSize) || (bitmap.getHeight() < backgroundMinSize)) {
				return;
			}

			backgroundImage.setImageBitmap(bitmap);

			ViewUtils.setVisibleOrGone(backgroundImage, true);
			ViewUtils.setVisibleOrGone(backgroundShadow, true);

			// A memory hit jumps straight to the final layout. Otherwise, over 700 ms, the avatar
			// fades out, the background fades in and the texts rise by the avatar's height; for
			// example, a 96 px avatar lifts name, status and quality by 96 px while the content
			// moves to the top margin.
			if (from == Picasso.LoadedFrom.MEMORY) {
				resetAvatarLayout();

			} else {
				int shift = contactImage.getHeight();

				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.setDuration(700);
				animatorSet.playTogether(
						ObjectAnimator.ofFloat(contactImage, View.ALPHA, 1, 0),
						ObjectAnimator.ofFloat(backgroundImage, View.ALPHA, 0, 1),
						ObjectAnimator.ofFloat(backgroundShadow, View.ALPHA, 0, 1),
						ObjectAnimator.ofFloat(statusText, View.TRANSLATION_Y, -shift),
						ObjectAnimator.ofFloat(contactName, View.TRANSLATION_Y, -shift),
						ObjectAnimator.ofFloat(qualityView, View.TRANSLATION_Y, -shift),
						ObjectAnimator.ofFloat(contentView, View.Y, marginTop));

				animatorSet.start();
			}
		}

		@Override
		public final void onBitmapFailed(Drawable errorDrawable) {
		}

		@Override
		public final void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(CallInfoView.class);

	/**
	 * Shared by every instance and read when the class is initialized, so the application instance
	 * must exist by then.
	 */
	private static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader; 


	protected WiperAvatarView contactImage;
	protected View contentView;
	protected View backgroundShadow;
	protected ImageView backgroundImage;

	protected View qualityView;
	protected ImageView qualityImage;
	protected TextView qualityText;

	protected TextView contactName;
	protected TextView statusText;


	/**
	 * Both start absent, so the first setContact or setCall with a value counts as a change.
	 */
	private Optional<Contact> contactInfo = Optional.absent();
	private Optional<Call> call = Optional.absent();

	private boolean videoMode;
	/**
	 * Starts at GOOD, so a first GOOD reading matches and the layout's own icon and text stay in
	 * place.
	 */
	private Call.Quality quality = Call.Quality.GOOD;

	private final Call.Listener callListener = new CallEventHandler();
	private final AvatarTarget avatarTarget = new AvatarTarget();

	/**
	 * Smallest width and height in pixels that a loaded bitmap needs to be used as the background.
	 */
	private final int backgroundMinSize;
	@SuppressWarnings("FieldCanBeLocal")
	private final float marginTop;

	public CallInfoView(Context context) {
		this(context, null);
	}

	public CallInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		backgroundMinSize = (int) context.getResources().getDimension(R.dimen.call_info_background_min_size);
		marginTop = context.getResources().getDimension(R.dimen.call_info_margin_top);
	}

	/**
	 * Final layout once a background is showing: the content sits at the top margin, centered
	 * horizontally in portrait, and the small avatar is removed.
	 */
	private void resetAvatarLayout() {		
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) contentView.getLayoutParams();
		layout.gravity = AndroidHelpers.isLandscapeActivity(getContext()) ? Gravity.NO_GRAVITY : Gravity.CENTER_HORIZONTAL;
		layout.topMargin = (int) marginTop;
		contentView.setLayoutParams(layout);
		
		contactImage.setVisibility(View.GONE);
	}

	private void updateFromCall(Call call) {
		// Quality is shown only in the InCall state with neither local nor remote video; in every
		// other case, including a null call, it is made invisible.
		ViewUtils.setInvisible(qualityView, !((call != null) && (call.getState() == Call.State.InCall) && !call.isVideoActive() && !call.isRemoteVideoActive()));

		if (call != null) {
			// Connecting picks incoming-video, incoming or outgoing text; InCall shows the elapsed
			// duration, and every other state clears the text.
			switch (call.getState()) {
			case Connecting:
				if (call.isIncoming()) {
					if (call.isVideoCall()) {
						statusText.setText(getResources().getString(R.string.call_status_video_incoming));
					} else {
						statusText.setText(getResources().getString(R.string.call_status_incoming));
					}					
				} else {
					statusText.setText(getResources().getString(R.string.call_status_outgoing));
				}
				break;

			case InCall:
				statusText.setText(UiUtils.formatTimeSpan(call.getDuration()));
				break;

			default:
				statusText.setText("");
				break;
			}

			setVideoMode(call.isVideoActive() || call.isRemoteVideoActive());
			// Quality is refreshed only while its view is visible, so a change that happens during
			// video is applied the next time the view is shown.
			if (ViewUtils.isVisible(qualityView)) {
				setQuality(call.getQuality());
			}
		}
	}

	private void setQuality(Call.Quality quality) {
		if (!this.quality.equals(quality)) {
			this.quality = quality;
			// AVERAGE and BAD have their own icon and text; any other value uses the good ones.
			qualityImage.setImageDrawable(getResources().getDrawable(Call.Quality.AVERAGE.equals(this.quality) ? R.drawable.ic_network_average : (Call.Quality.BAD.equals(this.quality) ? R.drawable.ic_network_bad : R.drawable.ic_network_good)));
			qualityText.setText(getResources().getString(Call.Quality.AVERAGE.equals(this.quality) ? R.string.call_quality_average : (Call.Quality.BAD.equals(this.quality) ? R.string.call_quality_bad : R.string.call_quality_good)));
		}		
	}

	private void setVideoMode(boolean videoMode) {
		if (this.videoMode != videoMode) {
			this.videoMode = videoMode;
			AnimatorSet set = new AnimatorSet();
			set.setDuration(300);
			set.setInterpolator(new AccelerateDecelerateInterpolator());

			// Entering video hides the name and status at once, shrinks the avatar to a quarter
			// over 300 ms and then hides it.
			if (videoMode) {
				contactName.setVisibility(View.INVISIBLE);
				statusText.setVisibility(View.INVISIBLE);

				set.addListener(new AnimatorListenerAdapter() {
					@Override public final void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						contactImage.setVisibility(View.INVISIBLE);
					}});

				set.playTogether(
						ObjectAnimator.ofFloat(contactImage, View.SCALE_X, 1, 0.25f),
						ObjectAnimator.ofFloat(contactImage, View.SCALE_Y, 1, 0.25f));

				set.start();

			} else {
				contactName.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.VISIBLE);

				// With a background image up, leaving video resets to the layout without the
				// avatar instead of growing the avatar back.
				if (ViewUtils.isVisible(backgroundImage)) {
					resetAvatarLayout();

				} else {
					contactImage.setVisibility(View.VISIBLE); 
					set.playTogether(
							ObjectAnimator.ofFloat(contactImage, View.SCALE_X, 0.25f, 1),
							ObjectAnimator.ofFloat(contactImage, View.SCALE_Y, 0.25f, 1));

					set.start();
				}
			}
		}
	}

	public final void setContact(Optional<Contact> contactInfo) {
		// The Optional wrappers are compared by value, so setting the same contact again does
		// nothing.
		if (ObjectUtils.notEqual(this.contactInfo, contactInfo)) {
			this.contactInfo = contactInfo;
			
			// The contact must be present here, since get is called without a check.
			Contact contact = this.contactInfo.get();

			Optional<AddressBookItem> addressBookItem = WiperApplication.getInstance().addressBook.findByRecord(contact);		
			Optional<Uri> photoUri = OptionalUtils.flatten(addressBookItem.transform(AddressBookItem.PHOTO_URI_FIELD_GETTER));
			Optional<FlakeId> avatarId = Optional.fromNullable(contact.getAvatarId());
			// The address-book display name wins; the contact's name is the fallback.
			String displayName = addressBookItem.transform(AddressBookItem.DISPLAY_NAME_GETTER).or(contact.getName());			

			// Set images
			imageLoader.load(contactImage, photoUri, avatarId, 
					AvatarDrawableFactory.createAvatar(displayName, contactImage));

			setBackgroundAvatar(photoUri, avatarId);

			// Set name
			this.contactName.setText(displayName);		
		}

	}

	/**
	 * The account avatar takes priority over the address-book photo. With neither, no request is
	 * made and the background stays as it was.
	 */
	public void setBackgroundAvatar(Optional<Uri> photoUri, Optional<FlakeId> avatarId) {
		if (avatarId.isPresent()) {			
			imageLoader.load(WiperAvatar.accountAvatar(avatarId.get())).into(avatarTarget);

		} else if (photoUri.isPresent()) {			
			imageLoader.load(photoUri.get()).into(avatarTarget);
		}
	}

	public void setCall(Call call) {
		if (this.call == (Object) call) {
			return;
		}

		// The listener is removed from the previous call first, so only the current call notifies
		// this view.
		if (this.call.isPresent()) {
			this.call.get().removeListener(callListener);
		}

		this.call = Optional.fromNullable(call);

		if (this.call.isPresent()) {
			this.call.get().addListener(callListener);

			// A call that already has video skips the shrink animation: videoMode is set directly
			// and the texts and avatar are hidden, so setVideoMode in updateFromCall sees no
			// change.
			if (call.isVideoActive() || call.isRemoteVideoActive()) {
				videoMode = true;
				contactName.setVisibility(View.INVISIBLE);
				statusText.setVisibility(View.INVISIBLE);
				contactImage.setVisibility(View.INVISIBLE);
			}				
		}

		// Runs with a null call too, which hides the quality view and leaves the texts as they
		// were.
		updateFromCall(call);
	}

	final class CallEventHandler extends ExecutorObserver<Call> implements Call.Listener {

		public CallEventHandler() {
			super(MainThreadExecutor.getInstance());
		}

		@Override 
		public final void onCallEnded(Call call) {
		}

		@Override 
		public final void onCallStarted(Call call) {
		}

		@Override
		public final void handle(Call notification) {
			updateFromCall(notification);
		}	
	}
}
