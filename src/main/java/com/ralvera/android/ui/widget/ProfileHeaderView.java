package com.ralvera.android.ui.widget;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.utils.AndroidFileUtils;
import com.ralvera.android.utils.CameraUtils;
import com.ralvera.client.CurrentUser;

/**
 * Header of the user's own profile; in edit mode a tap on the avatar offers to change it, otherwise
 * it zooms the avatar.
 */
public class ProfileHeaderView extends ContactHeaderView {
    private boolean editMode;
    private Fragment fragment;

    public ProfileHeaderView(Context context) {
        super(context);
    }

    public ProfileHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setCurrentUser(Optional<CurrentUser> currentUser) {
        if (currentUser.isPresent()) {
            initWiperAvatar(currentUser.get());
        }
    }

    @Override
    protected void initWiperAvatar() {
        if (currentUser.isPresent()) {
            initWiperAvatar(currentUser.get());
        } else {
            super.initWiperAvatar();
        }
    }

    @Override
    protected void onClickAvatar() {
        if (!editMode || activity == null || fragment == null) {
            super.onClickAvatar();
        } else if (CameraUtils.isTakingPictureSupported(activity)) {
            activity.openContextMenu(this);
        } else {
            AndroidFileUtils.chooseFile(AndroidFileUtils.FileType.IMAGE, fragment, R.string.add_file);
        }
    }
}
