/*
 * Extends the contact header into an editable profile avatar with an upload progress bar. After
 * the subclass binds the views it calls init(), which creates a ProgressListener for progress and,
 * if a current user exists, sets up the avatar for that user. Tapping the avatar opens a context
 * menu or a file chooser through the host activity and fragment. setUploadData starts tracking the
 * user's pending avatar upload and shows progress until its future completes, whether it succeeds
 * or fails. Detaching flushes tracking events and removes the progress listener from the tracked
 * upload.
 */
package com.ralvera.android.ui.widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.AndroidFileUtils;
import com.ralvera.android.utils.CameraUtils;
import com.ralvera.android.utils.ProgressListener;
import com.ralvera.client.CurrentUser;
import com.ralvera.core.connection.UploadData;
import com.ralvera.FlakeId;
import com.ralvera.utils.concurrent.ProgressListenableFuture;

public class ProfileAvatarEditView extends ContactHeaderView {


    protected View avatar;

    protected ProgressBar progress;


    private Activity activity;
    private Fragment fragment;
    private ProgressListenableFuture<FlakeId> uploadProgress;
    private ProgressListener progressListener;

    /**
     * Null until init() finds a current user.
     */
    private CurrentUser currentUser;

    private final MixPanel.TrackingSupport trackingSupport = new MixPanel.TrackingSupport();


    public ProfileAvatarEditView(Context context) {
        super(context);
    }

    public ProfileAvatarEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	trackingSupport.onCreated(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	trackingSupport.flushEvents();
    	// Removing the listener stops a still-running upload from reporting progress into a
    	// detached view.
    	if (uploadProgress != null) {
    		uploadProgress.removeProgressObserver(progressListener);
    	}
    }

    @Override
	protected void initWiperAvatar() {
		initWiperAvatar(currentUser);
	}

    /**
     * Must run after progress is bound, since the listener wraps that bar. ProfileAvatarEditView_
     * calls it at the end of onViewChanged.
     */
    protected void init() {
    	progressListener = new ProgressListener(progress);
    	final Optional<CurrentUser> currentUserOpt = Wiper.getCurrentUser();
    	if (currentUserOpt.isPresent()) {
    		currentUser = currentUserOpt.get();
    		initWiperAvatar();
    	}
    }

    @Override
    protected void onClickAvatar() {
    	// Both the activity and the fragment must have been set first. Otherwise the tap is
    	// ignored and no event is tracked.
    	if ((activity == null) || (fragment == null)) return;

    	trackingSupport.track(MixPanel.Event.SETTINGS_SCREEN_CHANGE_AVATAR_TAPPED);

    	// With a camera available the context menu offers both camera and gallery
    	if (CameraUtils.isTakingPictureSupported(activity)) {
        	activity.openContextMenu(this);
        } else {
            AndroidFileUtils.chooseFile(AndroidFileUtils.FileType.IMAGE, fragment, R.string.add_file);
        }
    }

    @Override
	public void setUploadData(UploadData uploadData) {
		super.setUploadData(uploadData);
		// Only a pending upload of the current user is tracked. If there is none, uploadProgress
		// keeps its previous value.
		final Optional<? extends CurrentUser.PendingAvatarUpload> upload = currentUser.getPendingAvatarUpload();
		if (upload.isPresent()) {
			uploadProgress = upload.get().getFuture();
			setProgressRunning(uploadProgress);
		}
	}


	private void setProgressRunning(final ProgressListenableFuture<FlakeId> future) {
    	if (future == null) return;

    	Android.setViewVisible(progress, true);

    	// A finished future gets no observer, but the callback below still hides the bar.
    	if (!future.isDone()) {
    		future.addProgressObserver(progressListener);
    	}

		Futures.addCallback(future, new FutureCallback<FlakeId>() {

			private void hide() {
				// Hiding is posted to the application's executor instead of running on whatever
				// thread completes the future.
				WiperApplication.getInstance().getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						Android.setViewVisible(progress, false);
					}
				});
			}


			@Override
			public void onSuccess(FlakeId result) {
				hide();
			}

			@Override
			public void onFailure(Throwable t) {
				hide();
			}
		});
    }


	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setUploadProgress(ProgressListenableFuture<FlakeId> uploadProgress) {
		this.uploadProgress = uploadProgress;
	}

}
