/*
 * Renders an image or video attachment in a chat bubble as a sized image view with a centred play
 * icon, a progress spinner and the timestamp as an overlay stamp. bindMessage picks one of three
 * load paths: a local file for AbstractAttachment instances, the smallest remote preview when
 * previews exist and the attachment differs from the last bound one, or a bare placeholder when
 * there are no previews. It then stores the attachment and moves a fresh SpinnerUpdater onto the
 * upload or file future. The stored attachment is read by the inner click listeners and
 * SpinnerBinder, so they do nothing until bindMessage has run once.
 */
package com.ralvera.android.ui.chat.cell;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.app.images.WiperPreview;
import com.ralvera.android.ui.chats.ForwardCommand;
import com.ralvera.android.utils.ContentType;
import com.google.common.base.Supplier;
import com.ralvera.UiUtils;
import com.ralvera.ProgressImageTarget;
import com.ralvera.ChatMapNavigator;
import com.ralvera.DimensionValue;
import com.ralvera.SpinnerUpdater;
import com.ralvera.Size;
import com.ralvera.BitmapSizes;
import com.ralvera.ViewUtils;
import com.ralvera.BitmapOrientation;
import com.ralvera.Attachment;
import com.ralvera.AbstractAttachment;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.FlakeId;
import com.ralvera.OptionalUtils;
import com.ralvera.ProgressFuture;
import com.ralvera.utils.observers.Observer;
import com.ralvera.Progress;
import com.ralvera.Closeables;
import org.apache.commons.lang3.StringUtils;
import com.ralvera.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.commons.lang3.ObjectUtils;

public abstract class ChatMessageImageViewBase<ID, ChatMessageType extends ChatMessage<ID>>
		extends ChatMessageForwardableView {
	/**
	 * Read once at class load, so WiperApplication must already exist; it caps the subsampling
	 * factor used in sizeFromFile.
	 */
	private static final Size imageSizeLimit = WiperApplication.getInstance().getScreenSize();
	private static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;
	
	/**
	 * Passed as the padding output argument of a bounds-only decode.
	 */
	private static final Rect emptyRect = new Rect(0, 0, 0, 0);
	/**
	 * These dip values are converted to pixels with each context's display metrics when applied to
	 * the timestamp.
	 */
	private static final DimensionValue bottomPadding = DimensionValue.of(1, TypedValue.COMPLEX_UNIT_DIP);
	private static final DimensionValue topPadding = DimensionValue.of(1, TypedValue.COMPLEX_UNIT_DIP);
	private static final DimensionValue rightPadding = DimensionValue.of(3, TypedValue.COMPLEX_UNIT_DIP);
	private static final DimensionValue leftPadding = DimensionValue.of(3, TypedValue.COMPLEX_UNIT_DIP);
	private static final DimensionValue spinnerSize = DimensionValue.of(70, TypedValue.COMPLEX_UNIT_DIP);
	private static final DimensionValue stampMargin = DimensionValue.of(4, TypedValue.COMPLEX_UNIT_DIP);

	private final ChatMapNavigator navigator;
	private final ChatMessageBaseView.FileLoaderFactory attachmentLoaderFactory;
	private final Supplier<Drawable> drawableProvider;
	
	private final ImageView imageView;
	private final ImageView playButton;
	private final TurboSpinner spinner;

	/** Local ID of the last bound attachment. */
	private Optional<FlakeId> lastLocalId = Optional.absent();

	/**
	 * Absent until the first bindMessage; the listeners and SpinnerBinder iterate its asSet(), so
	 * they are no-ops while absent.
	 */
	private Optional<Attachment> attachment = Optional.absent();

	/** Upload of the bound attachment. */
	private ProgressFuture<Attachment> uploadFuture;
	/** Full size file loader of the bound attachment. */
	private ProgressFuture<File> fileFuture;
	/** Listener for any of the attachment futures; updates the spinner. */
	private Observer<Progress> progressListener;
	/**
	 * Target for every image request of this view; cancelling requests for it before each new load
	 * stops a request from a previous bind from finishing into this recycled view.
	 */
	private final ChatMessageImageViewBase<ID, ChatMessageType>.SpinnerBinder spinnerBinder;

	public ChatMessageImageViewBase(Context context, boolean my, 
			ChatMessageBaseView.FileLoaderFactory attachmentLoaderFactory,
			Supplier<Drawable> drawableProvider) {

		// A null container puts all children straight into the bubble.
		this(context, my, attachmentLoaderFactory, drawableProvider, null);
	}

	/**
	 * @param context Context to obtain resources
	 * @param my Outgoing message?
	 * @param attachmentLoaderFactory Factory to create file loader
	 * @param drawableProvider Loading placeholder drawable provider
	 * @param container Optional parent container. When null, the own bubble is used as container. If present, the
	 *            content is wrapped into a frame inside the container, and the container is added to the own bubble.
	 */
	public ChatMessageImageViewBase(Context context, boolean my, 
			ChatMessageBaseView.FileLoaderFactory attachmentLoaderFactory,
			Supplier<Drawable> drawableProvider, ViewGroup container) {

		super(context, my);
		this.drawableProvider = Preconditions.checkNotNull(drawableProvider);
		this.navigator = new ChatMapNavigator(Preconditions.checkNotNull(context));
		this.attachmentLoaderFactory = Preconditions.checkNotNull(attachmentLoaderFactory);
		
		final FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT);
		imageLayoutParams.gravity = Gravity.CENTER;

		final ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setLayoutParams(imageLayoutParams);
		this.imageView = image;
		
		// Shared by the image and the play icon, so tapping either starts the full-file load.
		final AttachmentClickListener clickListener = new AttachmentClickListener();
		
		{
			// ================================================
			// Play button
			final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			final ImageView button = createIconView(context, layoutParams,
					R.drawable.ic_play_white, clickListener);

			this.playButton = button;
		}
		
		// ================================================
		// Spinner
		final int spinnerSize = ChatMessageImageViewBase.spinnerSize.toPixels(context);

		final TurboSpinner progressBar = new TurboSpinner(context);
		final FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(spinnerSize, spinnerSize, Gravity.CENTER);
		progressBar.setLayoutParams(spinnerParams);
		progressBar.setBackgroundResource(R.drawable.view_circle_progressbar_background);
		// Stays hidden until SpinnerBinder.updateSpinner decides from the bound attachment.
		progressBar.setVisibility(View.GONE);
		this.spinner = progressBar;
		// ================================================
		this.spinnerBinder = new SpinnerBinder(imageView, spinner);

		// ================================================
		// Attachment stamp
		final TextView timestamp = this.timestamp;
		final int stampColor = context.getResources().getColor(R.color.wiper_background);
		final int stampMargin = ChatMessageImageViewBase.stampMargin.toPixels(context);

		final FrameLayout.LayoutParams stampLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// END rather than RIGHT keeps the stamp in the trailing corner in right-to-left layouts.
		stampLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;
		stampLayoutParams.setMargins(stampMargin, 0, stampMargin, stampMargin);

		timestamp.setTextColor(stampColor);
		timestamp.setLayoutParams(stampLayoutParams);
		timestamp.setBackgroundResource(R.drawable.background_attachment_stamp);
		timestamp.setPadding(leftPadding.toPixels(context), topPadding.toPixels(context),
				rightPadding.toPixels(context),
				bottomPadding.toPixels(context));

		imageView.setLongClickable(true);

		imageView.setOnClickListener(clickListener);

		// = = = = = = = =
		if (container == null) {
			// Without a container the children and forward button go into the bubble; with one
			// they go into a frame that sits in the container, which is then added to the bubble.
			addChildViews(this.bubble);
			addForwardButton(new ForwardClickListener(), this.bubble);
		} else {
			final FrameLayout containerWrapper = new FrameLayout(context);
			containerWrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			addChildViews(containerWrapper);
			addForwardButton(new ForwardClickListener(), containerWrapper);
			container.addView(containerWrapper);
			this.bubble.addView(container);
		}
	}

	/**
	 * In a FrameLayout parent later children draw above earlier ones, so the spinner overlays the
	 * play icon, which overlays the stamp and the image.
	 */
	private void addChildViews(ViewGroup parent) {
		parent.addView(this.imageView);
		parent.addView(this.timestamp);
		parent.addView(this.playButton);
		parent.addView(this.spinner);
	}

	/**
	 * Returns pixel dimensions. Images no wider than high, square ones included, get a 280dp
	 * square; at density 2, a 300x400 source gives a 560x560 box. Wider images are converted from
	 * dp to pixels, fitted within 280x280, and then scaled by the display density.
	 */
	private static Size computeSize(Context context, int rawImageWidth, int rawImageHeight) {
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

		final Size size;
		if (rawImageWidth <= rawImageHeight) {
			// Images that are not wider than high get a square box
			final int side = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280.0F, displayMetrics);
			size = Size.of(side, side);
		} else {
			final int appliedWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rawImageWidth,
					displayMetrics);
			final int appliedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rawImageHeight,
					displayMetrics);

			size = Size.scale(BitmapSizes.fitWithin(appliedWidth, appliedHeight, 280, 280),
					context.getResources().getDisplayMetrics().density);
		}
		return size;
	}

	/**
	 * Videos use the default box. Local AbstractAttachment files are measured from their bounds,
	 * with width and height swapped when the orientation needs rotation. Other attachments use
	 * their smallest preview, or the default 280x280 box when they have none.
	 */
	private static Size sizeForAttachment(Context context, Attachment attachment) {
		final Size size;

		if (isVideoAttachment(attachment)) {
			size = defaultSize(context); // Videos always get the default size
		} else if (attachment instanceof AbstractAttachment) {
			String filename = attachment.getPath();
			boolean rotated = BitmapOrientation.needsRotation(filename);
			size = sizeFromFile(context, filename, rotated);
		} else {
			final Optional<Attachment.AttachmentPreview> smallestImage = UiUtils.findSmallestImage(attachment.getPreviews());

			if (smallestImage.isPresent()) {
				final Attachment.AttachmentPreview preview = smallestImage.get();
				size = computeSize(context, preview.getWidth(), preview.getHeight());
			} else {
				// Equal sides take the square branch of computeSize, so this matches defaultSize.
				size = computeSize(context, 280, 280);
			}
		}

		return size;
	}

	/**
	 * Only the header is decoded. The raw bounds are divided by the sample size a full decode
	 * within the screen size would use. For example, 4000x3000 with sample size 4 gives 1000x750,
	 * and when rotated computeSize receives 750x1000 and returns the square box.
	 */
	private static Size sizeFromFile(Context context, String filename, boolean rotated) {
		Size sourceSize;
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filename);
			// Only the bounds are decoded
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, emptyRect, options);

			final int sampleSize = BitmapSizes.calculateInSampleSize(options, imageSizeLimit);
			if (rotated) {
				sourceSize = computeSize(context, options.outHeight / sampleSize, options.outWidth / sampleSize);
			} else {
				sourceSize = computeSize(context, options.outWidth / sampleSize, options.outHeight / sampleSize);
			}
		} catch (FileNotFoundException fileAbsent) {
			// A missing file falls back to the default size
			sourceSize = defaultSize(context);
		} finally {
			// Runs whether decoding succeeded or the file was missing.
			Closeables.closeQuietly(inputStream);
		}
		return sourceSize;
	}

	private static boolean isVideoAttachment(Attachment attachment) {
		return ContentType.isVideo(attachment.getContentType());
	}

	private static Size defaultSize(Context context) {
		return computeSize(context, 280, 280);
	}

	/**
	 * Sizes the image view and loads the smallest preview of the attachment.
	 */
	private void loadImage(ChatMessageType message, Attachment attachment) {
		// The loop runs at most once; with no previews nothing is sized or loaded.
		for (Attachment.AttachmentPreview smallestImage : UiUtils.findSmallestImage(attachment.getPreviews()).asSet()) {
			final WiperPreview preview = createPreview(message, attachment, smallestImage);
			final Size size = sizeForAttachment(getContext(), attachment);

			final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size.width, size.height);
			imageView.setLayoutParams(layoutParams);
			imageLoader.cancelRequest(spinnerBinder);
			// The preview is addressed through a custom URI built from its type, owner, message,
			// attachment and preview IDs. It is resized to the computed box, centre-cropped, and
			// delivered to spinnerBinder instead of directly to the image view.
			imageLoader.picasso.load(Uri.parse("wiper.attachment://" + preview.type.name() + ":" + preview.ownerId
					+ "/" + preview.messageId + "/" + preview.attachmentId + "/" + preview.previewId))
					.tag(ImageLoader.Tag.CHAT_LIST)
					.resize(size.width, size.height).centerCrop()
					.placeholder(drawableProvider.get())
					.into(spinnerBinder);
		}
	}

	/**
	 * Supplies the identifiers that loadImage puts into the preview URI.
	 */
	public abstract WiperPreview createPreview(ChatMessageType message, Attachment attachment,
			Attachment.AttachmentPreview smallestImage);

	/**
	 * The loaded check must run before this.attachment and lastLocalId are overwritten further
	 * down.
	 */
	public final void bindMessage(ChatMessageType message, Attachment attachment) {
		super.bindMessage(message);
		final Context context = getContext();
		// ==========================================
		// Check if current attachment already loaded
		final Optional<FlakeId> actualLocalId = attachment.getLocalID();
		final Optional<FlakeId> actualId = Optional.fromNullable(attachment.getID());
		final Optional<FlakeId> currentId = OptionalUtils.flatMapOptional(this.attachment, Attachment.GET_ID);
		// && binds tighter than ||. The attachment counts as already shown when the stored and new
		// server IDs are both present and equal, or when the new local ID is present and equals
		// the last one.
		final boolean currentAttachmentLoaded = currentId.isPresent() && currentId.equals(actualId) || actualLocalId.isPresent()
				&& ObjectUtils.equals(lastLocalId, actualLocalId);

		// ==========================================
		// Load the attachment
		final boolean hasPreviews = !attachment.getPreviews().isEmpty();

		// Local attachments are resized and reloaded on every bind, whatever the loaded check
		// says.
		if (attachment instanceof AbstractAttachment) {
			try {
				final Size size = sizeForAttachment(context, attachment);

				final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size.width, size.height);
				imageView.setLayoutParams(layoutParams);
				
				final String path = attachment.getPath();
				final File file = new File(path);
				
				imageLoader.cancelRequest(spinnerBinder);
				imageLoader.load(file)
						.tag(ImageLoader.Tag.CHAT_LIST)
						.resize(280, 0)
						.centerCrop()
						.placeholder(drawableProvider.get())
						.into(spinnerBinder);
			} catch (SecurityException ex) {
				// Only a SecurityException whose message names that gallery provider dismisses the
				// message; any other is rethrown.
				if (StringUtils.contains(ex.getMessage(), "com.android.gallery3d.provider.GalleryProvider")) {
					message.dismiss();
				} else {
					throw ex;
				}
			}
		} else if (hasPreviews && !currentAttachmentLoaded) {
			loadImage(message, attachment);
		} else if (!hasPreviews) {
			final Size size = sizeForAttachment(context, attachment);

			final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size.width, size.height);
			imageView.setLayoutParams(layoutParams);
			imageView.setImageDrawable(drawableProvider.get());
		}

		// ==========================================
		// Save message data
		this.lastLocalId = actualLocalId;
		this.attachment = Optional.of(attachment);

		// ==========================================
		// Prepare to load from loaders
		final boolean uploading = attachment.isUploading();
		final boolean fileLoaded = attachment.hasFile();

		// ==========================================
		// Show play button only for video content
		final boolean isVideo = isVideoAttachment(attachment);
		ViewUtils.setVisibleOrGone(playButton, isVideo);

		// ==========================================
		// Prepare spinner and progress
		spinnerBinder.updateSpinner();
		// Detaches the old listener from the previous futures so they stop moving this recycled
		// view's spinner.
		if (this.progressListener != null) {
			if (this.uploadFuture != null) {
				this.uploadFuture.removeObserver(this.progressListener);
			}
			if (this.fileFuture != null) {
				this.fileFuture.removeObserver(this.progressListener);
			}
		}
		this.progressListener = new SpinnerUpdater(spinner);

		// ==========================================
		// Load from file(s)
		if (uploading) { // Subscribe to the upload only
			final ProgressFuture<Attachment> uploadProgress = attachment.getUploadProgress();
			if (this.uploadFuture != uploadProgress) {
				this.uploadFuture = attachment.getUploadProgress();
			}
			subscribe(this.progressListener, uploadFuture);
		} else if (fileLoaded) { // Load/subscribe to full scale file
			final ProgressFuture<File> fileLoader = attachment.getFile();
			if (this.fileFuture != fileLoader) {
				this.fileFuture = attachment.getFile();
			}
			subscribe(progressListener, this.fileFuture);
		}
	}

	/**
	 * Null or finished futures get no observer.
	 */
	private static void subscribe(Observer<Progress> progressListener, ProgressFuture<?> requestFuture) {
		// Finished futures need no listener
		if (requestFuture != null && !requestFuture.isDone()) {
			requestFuture.addObserver(progressListener);
		}
	}

	/**
	 * Detaches the listener but keeps both futures and the listener; the next bindMessage detaches
	 * again before re-subscribing.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (progressListener != null) {
			if (uploadFuture != null) {
				uploadFuture.removeObserver(progressListener);
			}
			if (fileFuture != null) {
				fileFuture.removeObserver(progressListener);
			}
		}
	}

	/*
	 * =================================== 
	 * Button listeners
	 * ===================================
	 */

	final class AttachmentClickListener implements OnClickListener {
		/**
		 * Starts a full-file load through the factory only after a bind has created a listener and
		 * while the attachment has no file.
		 */
		@Override
		public void onClick(View view) {
			for (Attachment currentAttachment : attachment.asSet()) {
				// only load once a message is bound and the file is absent
				if (progressListener != null && !currentAttachment.hasFile()) {
					subscribe(progressListener, attachmentLoaderFactory.createLoader(currentAttachment));
				}
			}
		}
	}

	final class ForwardClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			for (Attachment currentAttachment : attachment.asSet()) {
				// The attachment ID is passed to the forward screen as a string.
				navigator.navigateToForward(ForwardCommand.forAttachment(String.valueOf(currentAttachment.getID())));
			}
		}
	}
	
	/**
	 * Combines the image loader's progress flag, inherited from ProgressImageTarget, with the
	 * attachment's upload and file state.
	 */
	final class SpinnerBinder extends ProgressImageTarget<TurboSpinner> {

		public SpinnerBinder(ImageView imageView, TurboSpinner spinnerView) {
			super(imageView, spinnerView);
		}

		public final void updateSpinner() {
			for (Attachment currentAttachment : attachment.asSet()) {
				final TurboSpinner spinnerView = this.targetRef.get();
				// If the image loader reports progress and there is no upload or file, the spinner
				// is shown as indeterminate. If the attachment is uploading, it is shown with
				// definite progress that SpinnerUpdater reports. If there is neither, it is
				// hidden.
				final boolean isLoadRequested = currentAttachment.isUploading() || currentAttachment.hasFile();

				final boolean show = this.progressVisible || isLoadRequested;
				final boolean indeterminate = this.progressVisible && !isLoadRequested;
				
				ViewUtils.setVisibleOrGone(spinnerView, show);
				// The target reference can yield null, so the view is only touched when it is
				// present.
				if (spinnerView != null) {
					spinnerView.setIndeterminate(indeterminate);
				}
			}
		}

		/**
		 * Re-evaluates the spinner each time the image loader toggles its progress flag.
		 */
		@Override
		public final void setProgressVisible(boolean visible) {
			super.setProgressVisible(visible);
			updateSpinner();
		}
	}

	
}
