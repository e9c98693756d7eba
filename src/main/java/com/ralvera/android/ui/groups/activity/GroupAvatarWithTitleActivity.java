/*
 * Base screen for editing a group title and avatar. The avatar shows either a cropped picked image
 * or a placeholder built from the title. Choosing an image goes through a context menu, then the
 * file chooser result, then a crop screen started with request code 1100. The crop result becomes
 * tempFile, is shown resized, and starts an avatar upload kept in pendingSave. While no temp file
 * exists, title changes and focus refresh the placeholder.
 */
package com.ralvera.android.ui.groups.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.AndroidHelpers;
import com.ralvera.UiUtils;
import com.ralvera.ArrayUtils2;
import com.ralvera.AttachmentFile;
import com.ralvera.AvatarDrawableFactory;
import com.ralvera.AvatarLoader;
import com.ralvera.CurrentUser;
import com.ralvera.FileUtils;
import com.squareup.picasso.RequestCreator;
import com.ralvera.KeyboardUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.OptionalUtils;
import com.ralvera.Validators;
import com.ralvera.StringUtils2;
import com.ralvera.UploadSource;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.ui.util.activity.ImageCropActivity_;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.android.utils.AndroidFileUtils;
import com.ralvera.android.utils.hw.CameraUtils;

import java.io.File;

import org.apache.commons.lang3.tuple.ImmutablePair;

@SuppressLint("Registered")
public abstract class GroupAvatarWithTitleActivity extends WiperActivity {

    protected static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;
    private static final AndroidFileUtils.MenuActionHandler chooserOptions =
            AndroidFileUtils.MenuActionHandler.create(R.string.group_icon_choose);
    protected EditText titleEditText;
    protected ImageView avatarView;
    /**
     * Hash of the normalized title last used for the placeholder; it starts at 0.
     */
    private int lastTitleHash;

    /**
     * Upload started after a crop result; it is cleared together with tempFile.
     */
    Optional<ListenableFuture<UploadSource>> pendingSave = Optional.absent();

    /**
     * File chooser result, kept from the chooser step until the crop result so the upload can be
     * started with it.
     */
    private Optional<AttachmentFile> pickedFiles = Optional.absent();
    private Optional<File> tempFile = Optional.absent();

    /**
     * Chooser options are tried first; only an item they do not handle is checked for removal.
     */
    private boolean handleMenuItem(MenuItem item) {
        return chooserOptions.handleMenuItem(item, this, AndroidFileUtils.FileType.IMAGE)
                || handleRemoveMenuItem(item);
    }

    private boolean handleRemoveMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.menu_remove) {
            removeAvatar();
            return true;
        }

        return false;
    }

    private void updateAvatarPlaceholder() {
        int titleHash = ArrayUtils2.hash(
                StringUtils2.normalize(titleEditText.getText().toString()));
        // Redraws when the normalized title changed, when no drawable is set, or when the title
        // field lacks focus. An unchanged title in a focused field with a drawable set is left as
        // it is.
        if (lastTitleHash != titleHash || avatarView.getDrawable() == null || !titleEditText.hasFocus()) {
            lastTitleHash = titleHash;
            avatarView.setImageDrawable(buildPlaceholderDrawable());
        }
    }

    private void deleteTempFile() {
        for (File temp : tempFile.asSet()) {
            FileUtils.deleteQuietly(temp);
        }
        tempFile = Optional.absent();
        // Forgetting pendingSave here means a removed avatar no longer refers to the upload
        // started for it.
        pendingSave = Optional.absent();
    }

    /**
     * Requests focus on the title field and shows the keyboard.
     */
    protected void setupAdapters() {
    }

    protected void focusTitle() {
        titleEditText.requestFocus();
        KeyboardUtils.showKeyboard(this, titleEditText);
        // With a cropped image on display, the placeholder is not drawn over it.
        if (!hasTempFile()) {
            updateAvatarPlaceholder();
        }
    }

    protected final void refreshAvatar() {
        if (!hasTempFile()) {
            updateAvatarPlaceholder();
        }
    }

    protected final void showAvatarMenu() {
        // Registering only around the open call lets code open the menu while a long press on the
        // avatar does not.
        registerForContextMenu(avatarView);
        openContextMenu(avatarView);
        unregisterForContextMenu(avatarView);
    }

    protected final Drawable buildPlaceholderDrawable() {
        String title = titleEditText.getText().toString();
        Optional<CurrentUser> currentUser = UiUtils.getCurrentUser();
        // Fallback used when the title is empty: the user's name if it is non-empty and non-blank,
        // else the username if non-empty, else "C". For example, an empty title and a blank name
        // give the username.
        String fallbackTitle = OptionalUtils.filterOptional(
                OptionalUtils.flatten(currentUser.transform(CurrentUser.nameGetter)),
                        Predicates.and(Validators.NOT_EMPTY, Validators.NOT_BLANK))
                    .or(OptionalUtils.filterOptional(
                            OptionalUtils.flatten(currentUser.transform(CurrentUser.usernameGetter)),
                                    Validators.NOT_EMPTY))
                    .or("C");
        return AvatarDrawableFactory.createAvatar(StringUtils2.defaultIfEmpty(title, fallbackTitle), avatarView);
    }

    protected boolean hasTempFile() {
        return tempFile.isPresent();
    }

    protected void removeAvatar() {
        deleteTempFile();
        // Clearing the drawable first forces updateAvatarPlaceholder to redraw even when the title
        // hash is unchanged.
        avatarView.setImageDrawable(null);
        updateAvatarPlaceholder();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored, leaving pickedFiles and tempFile as they were.
        if (resultCode != RESULT_OK) {
            return;
        }

        // 1100: result of the image crop screen
        if (requestCode == 1100) {
            if (data == null) {
                UiUtils.showToastWithGravity(R.string.image_crop_error, Toast.LENGTH_SHORT, Gravity.CENTER);
            } else {
                File file = (File) data.getSerializableExtra("com.ralvera.android.image.file.path");
                // The cropped file becomes the temp file that is deleted on removal or when the
                // screen finishes and kept across recreation.
                tempFile = Optional.fromNullable(file);
                RequestCreator request = imageLoader.load(file);
                Resources resources = getResources();
                // Both sides use group_avatar_size, so the cropped image is shown as a square of
                // that size.
                request.resize(resources.getDimensionPixelSize(R.dimen.group_avatar_size),
                        resources.getDimensionPixelSize(R.dimen.group_avatar_size)).into(avatarView, null);
            }
            invalidateOptionsMenu();
            // asSet of an Optional holds at most one pair, so at most one upload is started. It
            // uses the session's api and pickedFiles.
            for (ImmutablePair<WiperClient, AttachmentFile> input
                    : OptionalUtils.zipOptionals(
                            Optional.fromNullable(WiperApplication.getInstance().getCurrentSession()), pickedFiles)
                                .asSet()) {
                pendingSave = Optional.of(AvatarLoader.load(input.getLeft().api, input.getRight()));
            }
        } else {
            // Any other request code is treated as a chooser result. A picked item without an
            // original file shows a toast and clears pickedFiles; otherwise the crop screen is
            // started with that file.
            pickedFiles = AndroidFileUtils.handleActivityResult(this, requestCode, resultCode, data);
            for (AttachmentFile files : pickedFiles.asSet()) {
                Optional<File> photo = files.getOriginalFile();
                if (!photo.isPresent()) {
                    UiUtils.showToast(R.string.file_not_found, Toast.LENGTH_SHORT);
                    pickedFiles = Optional.absent();
                    continue;
                }

                // CLEAR_TOP together with SINGLE_TOP reuses a crop screen already at the top
                // instead of stacking another.
                startActivityForResult(ImageCropActivity_
                        .intent(this)
                        .file(photo.get())
                        .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .get(),
                        1100);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return handleMenuItem(item) || super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored before super.onCreate so hasTempFile is already true while the base class
            // and subclasses set up.
            Object savedFile = savedInstanceState.getSerializable("com.ralvera.android.image.file.path");
            tempFile = Optional.fromNullable((File) savedFile);
        }

        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.choose_group_avatar, menu);
        // The photo item is shown only on devices with a camera, and the remove item only when a
        // cropped image exists.
        menu.findItem(R.id.menu_photo).setVisible(CameraUtils.hasCamera((Context) this));
        menu.findItem(R.id.menu_remove).setVisible(hasTempFile());
        ImmutableList<MenuItem> items = AndroidHelpers.getVisibleItems(menu);
        // With a single visible option the menu is skipped: that option runs at once and the
        // cleared menu is not shown.
        if (items.size() == 1) {
            MenuItem selected = items.get(0);
            handleMenuItem(selected);
            menu.clear();
        }
    }

    @Override
    protected void onDestroy() {
        // The cropped temp file belongs to this screen and is deleted when it finishes; a screen
        // destroyed to be recreated keeps it, as onSaveInstanceState passed it on.
        if (isFinishing()) {
            deleteTempFile();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored only when a temp file exists; onCreate reads it back under the same key.
        for (File temp : tempFile.asSet()) {
            outState.putSerializable("com.ralvera.android.image.file.path", temp);
        }

        super.onSaveInstanceState(outState);
    }

}
