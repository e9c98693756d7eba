/*
 * Shows the signed-in user's profile header and lets the user replace their avatar. init binds the
 * header to the host activity's views and to the given CurrentUser. It also registers the header
 * for a context menu and subscribes an observer, so user updates are redrawn on the application
 * executor; onDestroyView undoes both. A chosen avatar comes back in onActivityResult, is sent
 * through changeAvatar and is reported as an analytics event. The user must be supplied through
 * create or setCurrentUser before the view is built.
 */
package com.ralvera.android.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.fragment.base.TrackedFragment;
import com.ralvera.android.ui.widget.ProfileHeaderView;
import com.ralvera.android.utils.AndroidFileUtils;
import com.ralvera.android.utils.CameraUtils;
import com.ralvera.client.CurrentUser;
import com.ralvera.core.connection.UploadData;
import com.ralvera.FlakeId;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.concurrent.ProgressListenableFuture;
import com.ralvera.utils.observers.Observer;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EFragment(R.layout.fragment_avatar_header_profile)
public class AvatarHeaderProfileFragment extends TrackedFragment {

    private static final Logger log = LoggerFactory.getLogger(AvatarHeaderProfileFragment.class);
    /**
     * There is one observer instance per fragment, so the same object can later be removed from
     * the user it was added to.
     */
    private final CurrentUserObserver observer = new CurrentUserObserver();

    @ViewById(R.id.avatar_header)
    protected ProfileHeaderView headerView;

    protected Optional<CurrentUser> currentUser = Optional.absent();

    /**
     * Kept so that an edit mode set before the views are injected is still applied by init.
     */
    private boolean editMode;

    /**
     * The user that init() added the observer to, so onDestroyView() removes it from the same one.
     */
    private Optional<CurrentUser> observedUser = Optional.absent();

    /**
     * Static, so every instance shares one handler built with the choose-avatar string resource.
     */
    private static final AndroidFileUtils.MenuActionHandler attachMenuHandler = AndroidFileUtils.MenuActionHandler.create(R.string.choose_avatar);

    public AvatarHeaderProfileFragment() {
        // Needed by EFragment
    }

    public static AvatarHeaderProfileFragment create(Optional<CurrentUser> currentUser) {
        AvatarHeaderProfileFragment fragment = AvatarHeaderProfileFragment_.builder().build();
        fragment.currentUser = currentUser;
        return fragment;
    }

    @Override
    public void onDestroyView() {
        unregisterForContextMenu(headerView);
        if(observedUser.isPresent()) {
            observedUser.get().removeObserver(observer);
        }
        observedUser = Optional.absent();
        super.onDestroyView();
    }

    @AfterViews
    protected void init() {
        final Activity activity = getActivity();

        headerView.setEditMode(editMode);

        headerView.setActivity(activity);
        headerView.initPullToRefresh(activity);

        headerView.setParentView(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        headerView.setExpandedImage((ImageView)activity.findViewById(R.id.expanded_image));
        headerView.setProgressView(activity.findViewById(R.id.progress));

        headerView.setCurrentUser(currentUser);
        headerView.setFragment(this);

        registerForContextMenu(headerView);
        // setCurrentUser only replaces the field, so a later change does not move this
        // subscription or the header's user until the view is rebuilt and init runs again.
        observedUser = currentUser;
        if(observedUser.isPresent()) {
            observedUser.get().addObserver(observer);
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // headerView is null until AndroidAnnotations injects it, so a call made before that only
        // stores the flag.
        if(headerView != null) {
            headerView.setEditMode(editMode);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AndroidFileUtils.inflateAttachAvatarMenu(getActivity(), menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The handler gets this fragment and the image file type; the item is still passed to
        // super, and that result is returned.
        attachMenuHandler.handleMenuItem(item, this, AndroidFileUtils.FileType.IMAGE);

        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // A null future means the result did not come from the file chooser, so it falls through
        // to the default handling.
        ListenableFuture<UploadData> uploadData = AndroidFileUtils.handleChooseFileCallback(getActivity(), requestCode, resultCode, data);
        if(uploadData == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Both callbacks below listen to the same future on the application executor, so a
            // failure is logged once by each of them.
            trackUpload();

            Futures.addCallback(uploadData, new FutureCallback<UploadData>() {
                @Override
                public void onSuccess(UploadData result) {
                    // Without a user the chosen file is dropped. Otherwise the header shows the
                    // new image at once, without waiting for the upload future to complete.
                    if (currentUser.isPresent()) {
                        ProgressListenableFuture<FlakeId> uploadFuture = currentUser.get().changeAvatar(result);
                        checkUploadAvatarState(uploadFuture);
                        headerView.setUploadData(result);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    log.error("Failed to get new avatar due to error", t);
                }
            }, WiperApplication.getInstance().getExecutor());

            Futures.addCallback(uploadData, new FutureCallback<UploadData>() {
                @Override
                public void onSuccess(UploadData result) {
                    MixPanel.Event.ImageSource source = MixPanel.Event.ImageSource.GALLERY;
                    // Only a request code equal to the camera photo callback counts as CAMERA; any
                    // other code is reported as GALLERY.
                    if (CameraUtils.CameraRequest.PHOTO.CALLBACK == requestCode) {
                        source = MixPanel.Event.ImageSource.CAMERA;
                    }
                    track(MixPanel.Event.SETTINGS_SCREEN_SELECTED_AVATAR(source));
                }

                @Override
                public void onFailure(Throwable t) {
                    log.error("Failed to get new avatar due to error", t);
                }
            }, WiperApplication.getInstance().getExecutor());
        }
    }

    private void checkUploadAvatarState(ProgressListenableFuture<FlakeId> uploadFuture) {
        // No executor is passed here, unlike the callbacks in onActivityResult. Success needs no
        // action, and any failure shows the connection-lost toast.
        Futures.addCallback(uploadFuture, new FutureCallback<FlakeId>() {
            @Override
            public void onSuccess(FlakeId result) {
                CodeStyle.noop();
            }

            @Override
            public void onFailure(Throwable t) {
                Wiper.showConnectionLostToast();
            }
        });
    }

    /**
     * Empty hook that runs when a chosen file arrives, before the callbacks are attached;
     * subclasses can override it.
     */
    protected void trackUpload() {
        CodeStyle.noop();
    }

    public void setCurrentUser(Optional<CurrentUser> currentUser) {
        this.currentUser = currentUser;
    }

    private class CurrentUserObserver implements Observer<CurrentUser> {

        @Override
        public void handleUpdate(final CurrentUser updatedObject) {
            // Updates are posted to the application executor rather than applied on the notifying
            // thread, and a null user becomes an absent Optional.
            WiperApplication.getInstance().getExecutor().execute(new Runnable() {
                @Override public void run() {
                    headerView.setCurrentUser(Optional.fromNullable(updatedObject));
                }
            });
        }
    }

}
