/*
 * Drives a chat input bar that switches between typing and hold-to-record voice notes. A touch on
 * the record button starts a delayed, asynchronous recording whose future is kept in
 * pendingRecording. While that future is present, updateRecordingState swaps the input pane for
 * the recording pane, and a release, a cancel or a long slide stops or drops the recorder once the
 * future resolves. A finished recording is sent as a single attachment through the bound
 * OutgoingQueue. bind must run before sending, showing the keyboard or opening the attachment
 * menu, because it supplies the activity, the list view and the queue; onStart and onStop register
 * and unregister the listeners.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.CallController3.CallRegistry;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.chat.view.RecordingView;
import com.ralvera.android.ui.chat.view.VoiceNoteVisualizationView;
import com.ralvera.android.ui.util.view.RichEditText;
import com.ralvera.android.ui.util.view.WipeableListView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceNoteInputController implements OutgoingQueue.QueueListener,
		Observable<VoiceNoteInputController>, Observer {
	static final Logger				logger				= LoggerFactory.getLogger(VoiceNoteInputController.class);

	/**
	 * The three sounds are static, so they are created once when the class loads, and
	 * WiperApplication must already have its instance and sound cache by then.
	 */
	private static final AnimationComposition	voiceStartSound	= WiperApplication.getInstance().soundCache.createSound(5,
																R.raw.voice_note_start,
																new long[] { 0, 150 });
	static final AnimationComposition	voiceStopSound	= WiperApplication.getInstance().soundCache.createSound(5,
																R.raw.voice_note_stop,
																new long[] { 0, 150 });
	static final AnimationComposition	voiceErrorSound	= WiperApplication.getInstance().soundCache.createSound(5,
																R.raw.voice_note_error,
																new long[] { 0, 250, 50, 100 });

	private final ScaleAnimation		shrinkAnimation;
	private final ScaleAnimation		growAnimation;
	private final Animation				shakeAnimation;
	private final Animation				flipInAnimation;
	private final Animation				flipOutAnimation;

	private final ScalePaneFlipper		sendSwitcher;
	private final RecordingPaneFlipper	paneSwitcher;

	private final View					rootView;
	private final Properties.Context	trackingContext;
	private Activity					activity;

	/**
	 * Backs addObserver, removeObserver and notifyObservers; onSendClicked is the method that
	 * fires the notification.
	 */
	private final ObservableDelegate<VoiceNoteInputController, Object>	observers		= ObservableValue.<VoiceNoteInputController, Object>delegate(this);

	private final VoiceNoteVisualizationView	visualizationView;

	public final ImageButton					attachButton;
	/**
	 * Set only when this controller paused a playing player for a recording, so a player that was
	 * idle at touch-down is left alone afterwards.
	 */
	boolean										mediaPaused;
	/**
	 * Captured on touch-down so that focus can return to the text field after the recording is
	 * stopped or dropped.
	 */
	boolean										focusedBeforeRecording;
	/**
	 * Set when the attach button opens the menu and cleared by collapseMenu, which rotates the
	 * button back only while this is set.
	 */
	boolean										menuOpen;

	private final View							recordButton;
	private final View							sendButton;
	public final RichEditText					messageEdit;

	private final View							inputPane;
	final RecordingView							recordingView;

	private final UiCallController				callController	= WiperApplication.getInstance().callController;
	final MixpanelTracker						tracker			= new MixpanelTracker();
	/**
	 * Present from touch-down until the recording finishes, fails or is cancelled; a touch-down
	 * while it is present starts no second recording.
	 */
	private Optional<ListenableFuture<VoiceRecorder>>		pendingRecording	= Optional.absent();

	/**
	 * listView and chatSource stay null until bind; the text watcher, onStart and onStop check for
	 * that.
	 */
	WipeableListView							listView;
	OutgoingQueue<?>							chatSource;

	final ContextMenuOpener						menuListener	= new ContextMenuOpener();

	/**
	 * All views are looked up under rootView, whose context must also be an Activity for the
	 * orientation casts in the touch handler.
	 */
	public VoiceNoteInputController(final View rootView, final Properties.Context trackingContext)
	{
		final Context context = rootView.getContext();

		// Initialization
		this.rootView = rootView;
		this.trackingContext = trackingContext;

		final ViewFlipper sendButtonFlipper = ViewUtils.findViewByIdTyped(rootView, R.id.send_button_flipper);

		recordingView = ViewUtils.findViewByIdTyped(rootView, R.id.recording_pane);
		inputPane = rootView.findViewById(R.id.input_pane);
		messageEdit = ViewUtils.findViewByIdTyped(rootView, R.id.message_edit);
		recordButton = ViewUtils.findViewByIdTyped(rootView, R.id.record_voice);

		// This must come after the recordButton assignment, because layoutVoiceButton sets that
		// button's background.
		layoutVoiceButton(context);

		sendButton = ViewUtils.findViewByIdTyped(rootView, R.id.send_message_btn);
		attachButton = ViewUtils.findViewByIdTyped(rootView, R.id.add_attachment_button);
		final ViewFlipper paneFlipper = ViewUtils.findViewByIdTyped(rootView, R.id.pane_flipper);
		visualizationView = ViewUtils.findViewByIdTyped(rootView, R.id.record_voice_visualization);


		// Animation init

		shrinkAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		shrinkAnimation.setDuration(100);
		shrinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

		// With the 150 ms start offset the grow runs from 150 to 250 ms, after the 100 ms shrink
		// of the outgoing button has ended.
		growAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		growAnimation.setDuration(100);
		growAnimation.setStartOffset(150);
		growAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

		shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
		flipInAnimation = AnimationUtils.loadAnimation(context, R.anim.flip_left_in);
		flipOutAnimation = AnimationUtils.loadAnimation(context, R.anim.flip_left_out);


		// Event listeners

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v)
			{
				onSendClicked();
			}
		});

		// Rotates the button to 45 degrees over 100 ms; menuListener opens the context menu only
		// when that animation ends, which needs the activity set by bind.
		attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v)
			{
				menuOpen = true;

				final ViewPropertyAnimator animator = attachButton.animate();
				animator.setDuration(100).rotation(45).setListener(menuListener).start();
			}
		});

		messageEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public final void afterTextChanged(Editable s)
			{
				// Skipped while a wipe animation is active, so typing does not swap the buttons
				// mid-wipe; any edit still resumes the queue once one is bound.
				if (listView != null && !listView.wipeHelper.isActive()) {
					updateSendButton();
				}

				if (chatSource != null) {
					chatSource.resume();
				}
			}

			@Override
			public final void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public final void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});


		// Listen for all enter clicks to assign our own behavior in onEditorAction(int)
		MixpanelTracker.ignoreContext(context);

		messageEdit.setOnEditorActionListener(new EnterKeyHandler());


		// Do the initial view setup

		paneSwitcher = new RecordingPaneFlipper(paneFlipper, ImmutableList.<View> of(inputPane, recordingView));
		// The switchers compare getCurrentView against these views, so the starting views decide
		// what updateRecordingState and updateSendButton swap later.
		paneSwitcher.showView(inputPane);

		sendSwitcher = new ScalePaneFlipper(sendButtonFlipper, ImmutableList.<View> of(recordButton, sendButton));
		sendSwitcher.showView(recordButton);



		// Attach recording listener
		recordButton.setOnTouchListener(new View.OnTouchListener() {
			// Touch-down X, kept across the events of one gesture to measure the release and slide
			// distance.
			float	downX;

			@Override
			public final boolean onTouch(View view, MotionEvent event)
			{
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					focusedBeforeRecording = messageEdit.isFocused();

					// Lock screen orientation
					AndroidHelpers.lockOrientation((Activity) rootView.getContext());
					view.setPressed(true);

					logger.debug("VOICE GESTURE - starting: {}", downX);

					// With a recording already pending, the touch only presses the button and
					// locks orientation.
					if (!pendingRecording.isPresent()) {
						// Pause media
						final PlayerTrackingController player = PlayerTrackingController.getInstance(rootView.getContext());
						// Only a playing player is paused and flagged, so resumePausedMedia later
						// resumes just what was paused here.
						if (player.isPlaying()) {
							player.pause();
							mediaPaused = true;
						}

						tracker.onEvent(AnalyticsEvents.INITIATED_VOICE_NOTE);

						voiceStartSound.start();

						// Recording is only handed over after this delay has passed
						final ListenableFutureTask<Object> startDelay = ListenableFutureTask.create(new RecordingStartCallable(GeneralUtils.nullVoid));
						// Scheduled on the main thread for 360 ms while the recorder is prepared
						// at once below, so the two overlap.
						MainThreadExecutor.getInstance().schedule(startDelay, 360, TimeUnit.MILLISECONDS);

						final ListenableFuture<VoiceRecorder> voiceRecorderFuture = VoiceRecordings.startRecording();

						// The chained future resolves only when both the delay and the recorder
						// are done. A recorder ready at 100 ms is handed over at about 360 ms, and
						// one ready at 500 ms is handed over at 500 ms. If either fails or the
						// delay is cancelled, the chain fails.
						final ListenableFuture<VoiceRecorder> future = Futures.transformAsync(startDelay, new AsyncFunction<Object, VoiceRecorder>() {
							@Override
							public final ListenableFuture<VoiceRecorder> apply(Object nothing)
							{
								return voiceRecorderFuture;
							}
						});
						// The recording pane is shown as soon as the chain exists, before the
						// recorder is handed over.
						updateRecordingState(future);

						Futures.addCallback(future, new FutureCallback<VoiceRecorder>() {

							@Override
							public final void onSuccess(@Nullable final VoiceRecorder voiceRecorder)
							{
								// The microphone probe and the recorder start run on the
								// application executor, off the main thread that runs this
								// callback.
								WiperApplication.getInstance().executor.execute(new Runnable() {
									@Override
									public final void run()
									{
										// A busy microphone fails resultFuture with
										// MissingResourceException, which the result callback
										// below turns into the microphone-busy toast.
										if (!AudioRecordProbe.isMicrophoneAvailable()) {
											voiceRecorder.resultFuture.setException(new MissingResourceException(
													"Microphone is busy", "MicrophoneUtils", "mic"));
											return;
										}

										try {
											// If resultFuture already completed, for example
											// because it was stopped or cancelled during the
											// hand-off, the recorder is not started. The check and
											// start hold the recorder's lock, which stop takes too,
											// so stop cannot run between them. startTime is still
											// set.
											synchronized (voiceRecorder) {
												if (!voiceRecorder.resultFuture.isDone())
													voiceRecorder.recorder.start();
											}

											voiceRecorder.startTime = System.currentTimeMillis();
										} catch (RuntimeException e) {
											// Start errors are wrapped in IllegalStateException
											// and reach the generic failure toast below.
											voiceRecorder.resultFuture.setException(new IllegalStateException(
													"Failed to start voice recording", e));
										}
									}
								});

								// Runs on the main thread, possibly before the executor task has
								// started the recorder.
								recordingView.attach(voiceRecorder);

								// Both branches end in updateRecordingState(null), which clears
								// pendingRecording and flips back to the input pane.
								Futures.addCallback(voiceRecorder.resultFuture, new FutureCallback<VoiceRecordResult>() {
									@Override
									public final void onSuccess(VoiceRecordResult recordedVoice)
									{
										tracker.onEvent(AnalyticsEvents.voiceNoteSent(trackingContext));

										try {
											final MetaInfo metaInfo = new MetaInfo();
											// The metadata marks the attachment as a voice note
											// and carries the recorded duration.
											metaInfo.purpose = "voiceNote";
											metaInfo.duration = recordedVoice.duration;

											final List<AttachmentFile> attachments = Collections.singletonList(LocalAttachmentFile.createWithMetaInfo(recordedVoice.file, metaInfo));

											final NewMessage.Builder builder = new NewMessage.Builder();
											builder.attachments = attachments;
											// chatSource is the queue supplied by bind.
											chatSource.send(builder.build());

											voiceStopSound.start();
										} catch (RuntimeException e) {
											// Any RuntimeException from building or sending gives
											// the failure toast and the error sound in place of
											// the stop sound; the state is still reset below.
											logger.error("Failure to convert voicerecord to attachmentFileInfo: {}", GeneralUtils.describeThrowable(e));

											Toast.makeText(rootView.getContext(), R.string.voice_note_failure_tip, Toast.LENGTH_LONG).show();

											voiceErrorSound.start();
										}


										VoiceNoteInputController.this.updateRecordingState(null);
									}

									@Override
									public final void onFailure(Throwable e)
									{
										// Cancellation is checked first, so a cancelled recording
										// shows the hint toast whatever the exception is.
										if (voiceRecorder.resultFuture.isCancelled()) {
											Toast.makeText(rootView.getContext(), R.string.voice_note_tip, Toast.LENGTH_LONG).show();
										} else if (e instanceof MissingResourceException) {
											logger.error("Microphone seems to be busy: {}", GeneralUtils.describeThrowable(e));

											Toast.makeText(rootView.getContext(), R.string.microphone_busy, Toast.LENGTH_LONG).show();
										} else {
											logger.error("Failure to record voice: {}", GeneralUtils.describeThrowable(e));

											Toast.makeText(rootView.getContext(), R.string.voice_note_failure_tip, Toast.LENGTH_LONG).show();
										}

										voiceErrorSound.start();

										VoiceNoteInputController.this.updateRecordingState(null);
									}
								}, MainThreadExecutor.getInstance());
							}

							@Override
							public final void onFailure(Throwable e)
							{
								// Cancellation is expected here and is not logged, but other
								// failures are. Media is resumed and the state reset, and no error
								// sound plays on this path.
								if (!(e instanceof CancellationException)) {
									logger.error("Failure: {}", GeneralUtils.describeThrowable(e));
								}

								resumePausedMedia();

								VoiceNoteInputController.this.updateRecordingState(null);
							}
						}, MainThreadExecutor.getInstance());
					}

					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// The visualization is hidden at once, before the pending future resolves.
					visualizationView.setVisibility(View.GONE);
					view.setPressed(false);

					final float x = event.getX();
					// delta is only logged; the release position does not decide whether the
					// recording is kept.
					final float delta = x - downX;

					logger.debug("VOICE GESTURE - release finish: {}, delta: {}", x, delta);

					// This stops a recording only after its future resolves. When the chained
					// future never resolves, nothing is stopped here. A gesture the system
					// cancels drops the recording instead of sending it.
					final boolean cancelled = (event.getAction() == MotionEvent.ACTION_CANCEL);
					if (pendingRecording.isPresent()) {
						// Example: a tap released at 100 ms is stopped only when the chain
						// resolves at about 360 ms. If the chain fails, this function never runs;
						// the chain's own failure callback then resumes media, but focus is not
						// restored.
						Futures.transform(pendingRecording.get(), new Function<VoiceRecorder, Object>() {
							@Override
							public final Object apply(@Nonnull VoiceRecorder recorder)
							{
								if (cancelled) {
									recorder.cancel();
								} else {
									recorder.stop();
								}

								// Focus goes back to the text field only if it had focus at
								// touch-down.
								if (focusedBeforeRecording) {
									focusText();
								}

								resumePausedMedia();

								return GeneralUtils.nullVoid;
							}
						}, MainThreadExecutor.getInstance());
					}

					// Unlock screen orientation
					AndroidHelpers.unlockOrientation((Activity) rootView.getContext());
					return true;
				case MotionEvent.ACTION_MOVE:
					final float moveX = event.getX();
					// The slide is measured on X only and in either direction: with downX at 600
					// and moveX at 50 the delta is 550, which is above 500, so the recording is
					// cancelled.
					final float moveDelta = Math.abs(downX - moveX);

					if (moveDelta > 500) {
						view.setPressed(false);

						logger.debug("VOICE GESTURE - long move finish: {}, delta: {}", moveX, moveDelta);

						if (pendingRecording.isPresent()) {
							Futures.transform(pendingRecording.get(), new Function<VoiceRecorder, Object>() {
								@Override
								public final Object apply(VoiceRecorder recorder)
								{
									recorder.cancel();

									if (focusedBeforeRecording) {
										focusText();
									}

									resumePausedMedia();

									return GeneralUtils.nullVoid;
								}
							}, MainThreadExecutor.getInstance());
						}

						// Unlock screen orientation
						AndroidHelpers.unlockOrientation((Activity) rootView.getContext());
					}

					return true;
				}

				// Other actions are not consumed.
				return false;
			}
		});
	}

	/**
	 * Resumes the music that recording paused, unless it plays again already.
	 */
	private void resumePausedMedia()
	{
		// Clearing the flag first means that calls from both the release path and the failure path
		// resume the player at most once.
		if (mediaPaused) {
			mediaPaused = false;

			final PlayerTrackingController player = PlayerTrackingController.getInstance(rootView.getContext());
			if (!player.isPlaying()) {
				player.resume();
			}
		}
	}

	/**
	 * Positions the voice note button and picks its background for the layout direction.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void layoutVoiceButton(Context context)
	{
		final View voiceButtonLayout = ViewUtils.findViewByIdTyped(rootView, R.id.voice_note_button_layout);
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) voiceButtonLayout.getLayoutParams();

		final int voiceBtnSize = (int) context.getResources().getDimension(R.dimen.voice_note_button_animated_size);
		final float smallBtnSize = context.getResources().getDimension(R.dimen.voice_note_button_small_size);
		final float smallBtnPadding = context.getResources().getDimension(R.dimen.voice_note_button_padding);

		// Example: an animated size of 120 px, a small size of 48 px and padding of 12 px give
		// paddingDelta (120 - 72) * 0.5 = 24. On a 1080 px screen startMargin is then 24 + 960 =
		// 984, so the button reaches 24 px past the far edge.
		final float paddingDelta = (voiceBtnSize -
			(int) (smallBtnSize + 2 * smallBtnPadding)) * 0.5F;

		final int screenWidth = AndroidHelpers.getScreenSize(context).width;

		// This margin is applied on the left in LTR layouts and on the right in RTL layouts.
		int startMargin = (int) (paddingDelta + (screenWidth - voiceBtnSize));

		if (RtlUtils.isRtlContext(context)) {
			params.rightMargin = startMargin;
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// removeRule exists only from API 17, so older versions keep any opposite rule the
			// layout already had; TargetApi only silences the lint check for that call.
			if (VersionUtils.isJellyBeanMr1OrHigher()) {
				params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}

			recordButton.setBackgroundResource(R.drawable.voice_note_button_background_ldrtl);
		} else {
			params.leftMargin = startMargin;
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			if (VersionUtils.isJellyBeanMr1OrHigher()) {
				params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}

			recordButton.setBackgroundResource(R.drawable.voice_note_button_background);
		}

		// Reassigning the params makes the view apply the changed margins and rules.
		voiceButtonLayout.setLayoutParams(params);
	}

	/**
	 * Takes null to end recording mode. The pane flips only on a real change: recording while the
	 * input pane shows switches to the recording pane, and not recording while the recording pane
	 * shows switches back and clears the duration; every other combination leaves the pane as it
	 * is.
	 */
	private void updateRecordingState(@Nullable ListenableFuture<VoiceRecorder> voiceRecorderFuture)
	{
		pendingRecording = Optional.fromNullable(voiceRecorderFuture);

		final boolean recording = (pendingRecording.isPresent());
		final View display = paneSwitcher.getCurrentView();

		logger.debug("Recording mode: currentView {}, isRecording {}", display, recording);

		ViewUtils.setVisibleOrGone(visualizationView, recording);
		// The text field is asked to keep focus only while a recording is pending.
		messageEdit.setKeepFocus(recording);

		if (display == inputPane && recording) {
			paneSwitcher.showView(recordingView);
		}
		else if (display == recordingView && !recording) {
			paneSwitcher.showView(inputPane);
			recordingView.clearDuration();
		}
	}

	/**
	 * force skips the running and null checks; when a check passes, the keyboard is shown 100 ms
	 * later for the activity set by bind.
	 */
	private void showKeyboardDelayed(boolean force)
	{
		// When force is false, chatSource must not be null, because isRunning() is called on it
		// before the null check on messageEdit.
		if (force || chatSource.isRunning() && messageEdit != null) {
			WiperApplication.getInstance().getExecutor().postDelayed(new Runnable() {
				@Override
				public void run()
				{
					KeyboardUtils.showKeyboard(activity, messageEdit);
				}
			}, 100, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Consumes only the Send IME action and routes it to the same path as the send button; every
	 * other action returns false.
	 */
	final class EnterKeyHandler extends KeyboardUtils.EditorActionListener
	{
		@Override
		public final boolean isActionAccepted(int actionId)
		{
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				onSendClicked();
				return true;
			}

			return false;
		}
	}


	/**
	 * Flips between the input pane and the recording pane with the flip-left animations.
	 */
	final class RecordingPaneFlipper extends PaneFlipperBase
	{
		public RecordingPaneFlipper(ViewFlipper flipper, ImmutableList<View> possibleViews)
		{
			super(flipper, possibleViews);
		}

		@Override
		protected final Animation getShowAnimation()
		{
			return flipInAnimation;
		}

		@Override
		protected final Animation getHideAnimation()
		{
			return flipOutAnimation;
		}
	}

	/**
	 * Swaps the record and send buttons, shrinking the outgoing one and growing the incoming one
	 * after it.
	 */
	final class ScalePaneFlipper extends PaneFlipperBase
	{
		public ScalePaneFlipper(ViewFlipper flipper, ImmutableList<View> possibleViews)
		{
			super(flipper, possibleViews);
		}

		@Override
		protected final Animation getShowAnimation()
		{
			return growAnimation;
		}

		@Override
		protected final Animation getHideAnimation()
		{
			return shrinkAnimation;
		}
	}

	/**
	 * Acts only on the end of the attach button's opening rotation, when it opens the context menu
	 * on the bound activity.
	 */
	final class ContextMenuOpener implements Animator.AnimatorListener
	{
		@Override
		public final void onAnimationStart(Animator animation)
		{
		}

		@Override
		public final void onAnimationEnd(Animator animation)
		{
			activity.openContextMenu(attachButton);
		}

		@Override
		public final void onAnimationCancel(Animator animation)
		{
		}

		@Override
		public final void onAnimationRepeat(Animator animation)
		{
		}
	}

	/**
	 * Recomputes the record button margins, for example after the screen width has changed.
	 */
	public final void refreshLayout()
	{
		layoutVoiceButton(rootView.getContext());
	}

	/**
	 * listView is used without a null check, so it must be non-null, while a null chatSource skips
	 * the queue listener and the keyboard. The record button update is posted to the main thread
	 * rather than run inline.
	 */
	public final void bind(Activity activity, WipeableListView listView, OutgoingQueue<?> chatSource,
			boolean showKeyboard)
	{
		this.activity = activity;
		this.listView = listView;
		this.chatSource = chatSource;

		if (chatSource != null) {
			this.chatSource.addListener(this);
			showKeyboardDelayed(showKeyboard);
		}

		this.listView.addWipeObserver(this);

		MainThreadExecutor.getInstance().execute(new Runnable() {
			@Override
			public final void run()
			{
				updateRecordButton();
			}
		});
	}

	public final void setDraft(CharSequence message)
	{
		// An empty draft only replaces the text. A non-empty draft also puts the cursor at its
		// end, focuses the input pane and forces the keyboard, whether or not the queue is
		// running.
		messageEdit.setText(message);

		if (TextUtils2.isNotEmpty(message)) {
			messageEdit.setSelection(message.length());
			inputPane.requestFocus();

			showKeyboardDelayed(true);
		}
	}

	@Override
	public final void handleUpdate(Object source)
	{
		// source must be an Observable, or the cast throws. Contact and call registry changes
		// refresh the record button, which also refreshes the send button, and any other source
		// refreshes only the send button; the work runs on the application executor.
		final Observable<?> observable = (Observable<?>) source;
		WiperApplication.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public final void run()
			{
				if (observable instanceof Contact || observable instanceof CallRegistry) {
					VoiceNoteInputController.this.updateRecordButton();
				} else {
					VoiceNoteInputController.this.updateSendButton();
				}
			}
		});
	}

	@Override
	public boolean addObserver(Observer<? super VoiceNoteInputController> observer)
	{
		return observers.addObserver(observer);
	}

	@Override
	public void notifyObservers()
	{
		observers.notifyObservers();
	}

	@Override
	public boolean removeObserver(Observer<? super VoiceNoteInputController> observer)
	{
		return observers.removeObserver(observer);
	}

	public final void onStart()
	{
		// Observing the call registry and refreshing the record button happen only during a call
		// session, and the list and queue registrations need bind to have set them.
		if (callController.hasSession()) {
			callController.getRegistry().addObserver(this);

			updateRecordButton();
		}

		if (listView != null)
			listView.addWipeObserver(this);

		if (chatSource != null)
			chatSource.addListener(this);
	}

	public final void onStop()
	{
		// Mirrors onStart, so each registration made there is removed.
		if (callController.hasSession())
			callController.getRegistry().removeObserver(this);

		if (listView != null)
			listView.removeWipeObserver(this);

		if (chatSource != null)
			chatSource.removeListener(this);
	}

	public final void clearText()
	{
		messageEdit.setText("");
	}

	public final void focusText()
	{
		messageEdit.requestFocus();
	}

	protected final void updateRecordButton()
	{
		// A null registry counts as busy, so recording stays disabled until a registry exists and
		// holds no calls.
		final CallRegistry callRegistry = callController.getRegistry();

		final boolean noActiveCalls = callRegistry == null ? false : callRegistry.isEmpty();

		ViewUtils.setEnabledView(recordButton, noActiveCalls);

		updateSendButton();
	}

	public final void collapseMenu()
	{
		// Only an open menu is collapsed; the rotation back to 0 over 100 ms has no listener, so
		// its end does not open the menu again.
		if (menuOpen) {
			menuOpen = false;

			final ViewPropertyAnimator animator = attachButton.animate();
			animator.setDuration(100).rotation(0).setListener(null).start();
		}
	}

	protected final void onSendClicked()
	{
		// Empty text shakes and focuses the field instead of refreshing the buttons; observers are
		// notified in both cases.
		if (TextUtils.isEmpty(messageEdit.getText())) {
			messageEdit.requestFocus();

			messageEdit.startAnimation(shakeAnimation);
		} else {
			updateSendButton();
		}

		notifyObservers();
	}

	/**
	 * The view changes are posted to the main thread: sending is disabled and the list's wipe
	 * animation is prepared.
	 */
	@Override
	public final void onStateChanged()
	{
		MainThreadExecutor.getInstance().execute(new Runnable() {
			@Override
			public final void run()
			{
				sendButton.setEnabled(false);

				if (listView != null) {
					listView.wipeHelper.initAnimation();
				}
			}
		});
	}

	final void updateSendButton()
	{
		// The send button is enabled only when there is text. The switcher shows the send button
		// for text and the record button for none, and a view that already matches is left
		// untouched.
		final boolean hasText = TextUtils2.isNotEmpty(messageEdit.getText());
		final View display = sendSwitcher.getCurrentView();

		sendButton.setEnabled(hasText);

		if (display == recordButton && hasText)
			sendSwitcher.showView(sendButton);
		else if (display == sendButton && !hasText)
			sendSwitcher.showView(recordButton);
	}

}
