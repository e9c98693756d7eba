/*
 * Shows the signed-in user's own row in the address book, kept current while the view is attached.
 * Attaching registers an observer on the current user and fills the row; detaching removes that
 * observer; each update from the user reruns setupProfileData through the application's executor.
 * When isOwnAddress holds for the user, a complete-your-profile prompt replaces the name, and the
 * data of a pending avatar upload takes precedence over the stored avatar.
 */
package com.ralvera.android.ui.contacts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.common.base.Optional;
import com.ralvera.CircleDrawable;
import com.ralvera.CurrentUser;
import com.ralvera.utils.observers.Observer;
import com.ralvera.UploadSource;
import com.ralvera.UiUtils;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressBookProfileView extends AbstractAddressBookView {
    private static final Logger logger = LoggerFactory.getLogger(AddressBookProfileView.class);

    /**
     * One observer instance per view, so the same object that was added on attach is removed on
     * detach.
     */
    private final ProfileObserver observer = new ProfileObserver();

    protected View contentView;

    public AddressBookProfileView(Context context) {
        super(context);
    }

    public static AddressBookProfileView create(Context context) {
        return AddressBookProfileView_.build(context);
    }

    @Override
    public Drawable getDefaultDrawable() {
        Optional<CurrentUser> currentUser = UiUtils.getCurrentUser();
        if (currentUser.isPresent() && UiUtils.isOwnAddress(currentUser.get())) {
            // Special avatar image prompting to complete the profile
            Drawable drawable = getResources().getDrawable(R.drawable.ic_blank_avatar_complete_profile);
            return new CircleDrawable(drawable);
        }
        return super.getDefaultDrawable();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Optional<CurrentUser> userInfo = UiUtils.getCurrentUser();
        if (userInfo.isPresent()) {
            CurrentUser currentUser = userInfo.get();
            currentUser.addObserver(observer);
            setupProfileData(currentUser);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Optional<CurrentUser> userInfo = UiUtils.getCurrentUser();
        if (userInfo.isPresent()) {
            CurrentUser currentUser = userInfo.get();
            currentUser.removeObserver(observer);
        }
    }

    /**
     * For an own-address user the prompt string replaces the user's name, is tinted, and is also
     * passed as the name for the avatar.
     */
    final void setupProfileData(CurrentUser currentUser) {
        final String name;
        if (UiUtils.isOwnAddress(currentUser)) {
            name = getResources().getString(R.string.invite_complete_profile);
            nameView.setText(name);
            nameView.setTextColor(getResources().getColor(R.color.wiper_aqua));
        } else {
            name = currentUser.getName();
            nameView.setText(name);
        }
        loadAvatar(name, currentUser);
    }

    private void loadAvatar(final String displayName, final CurrentUser currentUser) {
        final Optional<? extends CurrentUser.PendingAvatarUpload> uploadOptional
            = currentUser.getPendingAvatarUpload();

        // Upload data counts only when a pending upload exists and its uploaded data is non-null;
        // otherwise the avatar binds from the stored avatar id.
        final Optional<UploadSource> uploadData;
        if (uploadOptional.isPresent()) {
            uploadData = Optional.fromNullable(uploadOptional.get().getUploadedData());
        } else {
            uploadData = Optional.absent();
        }

        if (uploadData.isPresent()) {
            //No need display name
            setUploadData(uploadData.get());
        } else {
            super.bindNameAndImage(displayName, currentUser.getAvatarId());
        }
    }

    private void setUploadData(UploadSource upload) {
        try {
            imageLoader.load(upload.getFile())
                    .into(avatarView, null);

        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Receives the updated user as the argument, casts it, and defers the refresh to the
     * application's executor rather than running it inside the callback.
     */
    final class ProfileObserver implements Observer {
        @Override
        public final void handleUpdate(Object arg) {
            final CurrentUser value = (CurrentUser) arg;
            WiperApplication.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    setupProfileData(value);
                }
            });
        }
    }

    /**
     * Toggles only the content child; the row itself stays attached and its observer registration
     * is unaffected.
     */
    public void setVisible(boolean visible) {
        ViewUtils.setVisibleOrGone(contentView, visible);
        invalidate();
    }
}
