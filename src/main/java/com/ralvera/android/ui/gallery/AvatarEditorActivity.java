/*
 * Lets the signed-in user manage their own avatars: view them, make one primary, or delete one.
 * Avatars are loaded from the current user's album, not from an account extra. Both actions pair
 * the displayed avatar with the current user, show a spinner on the selected page, and handle the
 * result on the main thread through a shared callback class. The menu enables delete only while
 * images are loaded, and make-primary only while the shown avatar is not already the primary one.
 */
package com.ralvera.android.ui.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.ralvera.UiUtils;
import com.ralvera.CurrentUser;
import com.ralvera.FlakeId;
import com.ralvera.Futures;
import com.ralvera.GeneralUtils;
import com.ralvera.MainThreadExecutor;
import com.ralvera.OptionalUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.android.R;

import javax.annotation.Nonnull;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class AvatarEditorActivity extends AvatarViewerActivity {
    private static final Logger logger = LoggerFactory.getLogger(AvatarEditorActivity.class);
    /**
     * Id of the user's primary avatar, read in loadAvatars and after each successful change; the
     * menu compares it with the shown avatar.
     */
    private Optional<FlakeId> primaryAvatar = Optional.absent();

    /**
     * Does nothing but log an error unless both the shown avatar and the current user are present.
     */
    protected final void setPrimaryAvatar() {
        // zipOptionals joins the avatar id (left) with the user (right) into one pair.
        Optional<ImmutablePair<FlakeId, CurrentUser>> update = OptionalUtils.zipOptionals(getCurrentAvatar(), UiUtils.getCurrentUser());
        if (update.isPresent()) {
            GalleryPageView pageView = getSelectedPageView();
            pageView.showSpinner();

            Futures.addCallback(update.get().getRight().setAvatarAsFirstAlbumItem(update.get().getLeft()),
                    new AvatarUpdateCallback(pageView, R.string.images_viewer_updated),
                    MainThreadExecutor.getInstance());
        } else {
            logger.error("Current user or selected avatar is not init");
        }
    }

    /**
     * Follows the same pairing and spinner steps as setPrimaryAvatar, but asks the current user to
     * delete the avatar.
     */
    protected final void deleteSelectedAvatar() {
        Optional<ImmutablePair<FlakeId, CurrentUser>> update = OptionalUtils.zipOptionals(getCurrentAvatar(), UiUtils.getCurrentUser());
        if (update.isPresent()) {
            GalleryPageView pageView = getSelectedPageView();
            pageView.showSpinner();

            Futures.addCallback(update.get().getRight().deleteAvatar(update.get().getLeft()),
                    new AvatarUpdateCallback(pageView, R.string.images_viewer_deleted),
                    MainThreadExecutor.getInstance());
        } else {
            logger.error("Current user or selected avatar is not init");
        }
    }

    /**
     * Replaces the base loading so the album comes from the current user; with no user the screen
     * closes.
     */
    @Override
    protected final void loadAvatars() {
        Optional<CurrentUser> currentUser = UiUtils.getCurrentUser();
        // Recorded before the album is bound, so the first menu preparation can already compare
        // against it.
        primaryAvatar = OptionalUtils.flatMapOptional(currentUser, CurrentUser.avatarIdGetter);

        if (currentUser.isPresent()) {
            bindAvatarSource(currentUser.get().getAlbum());
        } else {
            logger.error("Current user is absent");
            finish();
        }
    }

    /**
     * Called again after each setImages, because the base class invalidates the menu there.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean imagesLoaded = (galleryView.getCount() > 0);
        // Compares two Optionals, so two absent values also count as equal. Example: primary A
        // with avatar A shown disables make-primary, while avatar B shown enables it.
        boolean isPrimaryShown = ObjectUtils.equals(primaryAvatar, getCurrentAvatar());

        MenuItem deleteItem = menu.findItem(R.id.menu_delete);
        deleteItem.setEnabled(imagesLoaded);

        MenuItem primaryItem = menu.findItem(R.id.menu_primary);
        primaryItem.setEnabled(imagesLoaded && !isPrimaryShown);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Lombok builds a constructor taking pageView and messageResId in declaration order.
     */
    @RequiredArgsConstructor
    final class AvatarUpdateCallback implements FutureCallback {

        private final GalleryPageView pageView;
        private final int messageResId;

        /**
         * Sets RESULT_OK for the caller, hides the spinner and shows the given message.
         */
        @Override
        public final void onSuccess(Object result) {
            AvatarEditorActivity.this.setResult(Activity.RESULT_OK);
            pageView.hideSpinner();
            UiUtils.showToast(messageResId, Toast.LENGTH_SHORT);
            // When no images remain the editor closes. Otherwise the primary id is read again so
            // the menu reflects the change.
            if (AvatarEditorActivity.this.images.isEmpty()) {
                AvatarEditorActivity.this.finish();
            } else {
                AvatarEditorActivity.this.primaryAvatar = OptionalUtils.flatMapOptional(UiUtils.getCurrentUser(), CurrentUser.avatarIdGetter);
            }
        }

        /**
         * The spinner is hidden on failure as well, and the result code is left unchanged.
         */
        @Override
        public final void onFailure(@Nonnull Throwable error) {
            logger.error("UserUpdateCallback failure {}", GeneralUtils.describeThrowable(error));
            pageView.hideSpinner();
            UiUtils.showConnectionLost();
        }
    }
}
