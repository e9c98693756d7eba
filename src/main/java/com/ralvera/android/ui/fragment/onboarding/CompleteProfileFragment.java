/*
 * Final onboarding step for reviewing the profile. init sets the action bar title, puts the header
 * into edit mode and fills the name field from the current user, if there is one. onNextClick
 * sends a name change only when the typed name is not blank and differs from the stored one. It
 * then sends one tracking event per reviewed profile part, or a single NONE event, and hands the
 * user to the callback without waiting for the change to finish. A failed change only shows a
 * connection-lost toast.
 */
package com.ralvera.android.ui.fragment.onboarding;

import android.app.ActionBar;
import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.ui.fragment.AvatarHeaderProfileFragment;
import com.ralvera.client.CurrentUser;
import com.ralvera.core.protocol.request.account.Update;
import com.ralvera.utils.CodeStyle;

import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompleteProfileFragment extends AvatarHeaderProfileFragment {
	
	@SuppressWarnings({ "UnusedDeclaration", "hiding" })
	private static final Logger log = LoggerFactory.getLogger(CompleteProfileFragment.class);

    protected EditText name;
	protected Button next;
	
	/**
	 * A set, so each part is tracked once: two photo uploads produce one PHOTO event. It is never
	 * cleared, so a second Next tap reports the same parts again.
	 */
	private final Set<MixPanel.Event.ReviewedProfileResult> reviewedSet = Sets.newHashSet();
	private Callback callback;

	
	@Override
	protected void init() {
		super.init();

		Activity activity = getActivity();
		ActionBar actionBar = activity.getActionBar();
		actionBar.setTitle(getResources().getString(R.string.profile_complete_profile));
		actionBar.setHomeButtonEnabled(false);
		actionBar.show();
		
		headerView.setEditMode(true);
		if (currentUser.isPresent()) {
			name.setText(currentUser.get().getName());
		}
	}
	
	protected void onNextClick() {
		if (currentUser.isPresent()) {
			CurrentUser user = currentUser.get();
			
			final String newName = name.getText().toString();
			// For example, stored "Ann" and typed "Ann" sends nothing, and typed "   " is blank
			// and sends nothing. notEqual also copes with a null stored name.
			if (StringUtils.isNotBlank(newName) && ObjectUtils.notEqual(user.getName(), newName)) {
				ListenableFuture<Update.Result> changeNameFuture = user.changeName(newName);
				checkChangeNameStatus(changeNameFuture);
				reviewedSet.add(MixPanel.Event.ReviewedProfileResult.NAME);
			}
		}
		
		track();
		
		if (callback != null) {
			// Called right away, before the name change completes, and also when currentUser is
			// absent.
			callback.onCompleteProfileDone(currentUser);
		}
	}

	private void checkChangeNameStatus(ListenableFuture<Update.Result> changeNameFuture) {
		Futures.addCallback(changeNameFuture, new FutureCallback<Update.Result>() {
			@Override
			public void onSuccess(Update.Result result) {
				CodeStyle.noop();
			}
			@Override
			public void onFailure(Throwable t) {
				// The only visible result of a failed rename. The screen has already moved on by
				// then.
				Wiper.showConnectionLostToast();
			}
		});
	}

	private void track() {
		if (reviewedSet.isEmpty()) {
			track(MixPanel.Event.PROFILE_REVIEWED(MixPanel.Event.ReviewedProfileResult.NONE));
		} else {
			for (MixPanel.Event.ReviewedProfileResult item : reviewedSet) {
				track(MixPanel.Event.PROFILE_REVIEWED(item));
			}
		}		
	}

	@Override
	protected void trackUpload() {
		// Uploads are recorded here and not tracked directly, so they are reported together with
		// the other parts when Next is tapped.
		reviewedSet.add(MixPanel.Event.ReviewedProfileResult.PHOTO);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	

	public interface Callback {
		void onCompleteProfileDone(Optional<CurrentUser> currentUser);
	}
	
}
