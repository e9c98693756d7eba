/*
 * Shows a gallery of one account's avatars and keeps it current as the album changes. The album is
 * an observable list of avatar ids; binding it fills the gallery and registers this activity as an
 * observer, and each update refills the gallery on the main thread. Refilling also invalidates the
 * options menu so subclasses can recompute menu state. The binding is kept so the shown avatar can
 * be looked up by page and the observer removed on destroy.
 */
package com.ralvera.android.ui.gallery;

import android.annotation.SuppressLint;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.ralvera.FlakeId;
import com.ralvera.FunctionCombinators;
import com.ralvera.ImageContainerFunction;
import com.ralvera.MainThreadExecutor;
import com.ralvera.ObservableValue2;
import com.ralvera.OptionalUtils;
import com.ralvera.PagePositionFunction;
import com.ralvera.ValueObserver;
import com.ralvera.WiperClient2;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.AccountParcelable;
import com.ralvera.core.struct.TAccount;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class AvatarViewerActivity extends ImageViewerActivity implements ValueObserver {
    private static final Logger logger = LoggerFactory.getLogger(AvatarViewerActivity.class);

    /**
     * Set from the launch extras; loadAvatars here reads the account's id and avatar id from it.
     */
    protected AccountParcelable account;

    /**
     * Absent until bindAvatarSource runs; getCurrentAvatar and onDestroy both depend on it.
     */
    private Optional<ObservableValue2<ImmutableList<FlakeId>>> avatarObservable = Optional.absent();

    /**
     * The gallery is filled from the current value first and the observer added next, so later
     * changes arrive through handleUpdate. Collections2.transform gives a lazy view, converting
     * ids to image containers as they are read.
     */
    protected final void bindAvatarSource(ObservableValue2<ImmutableList<FlakeId>> sourceObservable) {
        setImages(Collections2.transform(sourceObservable.get(), ImageContainer.accountAvatarFunction));

        sourceObservable.addObserver(this);
        avatarObservable = Optional.of(sourceObservable);
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again with the new image list.
     */
    @Override
    protected final void setImages(Iterable<ImageContainer> list) {
        super.setImages(list);
        this.invalidateOptionsMenu();
    }

    /**
     * The update is cast to a list of avatar ids and handed to the main thread, where setImages
     * and the menu change run.
     */
    @Override
    public final void handleUpdate(Object ids) {
        final ImmutableList<FlakeId> idsFinal = (ImmutableList<FlakeId>) ids;
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                setImages(Collections2.transform(idsFinal, ImageContainer.accountAvatarFunction));
            }
        });
    }

    /**
     * ensureSession may return null, and then the screen closes. Otherwise the album is loaded by
     * account id, with the avatar id passed as an Optional because it can be null.
     */
    protected void loadAvatars() {
        TAccount entity = account.toAccount();
        WiperClient2 client = WiperApplication.getInstance().ensureSession(this);
        if (client == null) {
            logger.error("Client not init or contact not found");
            finish();
        } else {
            ObservableValue2<ImmutableList<FlakeId>> source = client.loadAvatarAlbum(entity.getID(), Optional.fromNullable(entity.getAvatarID()));
            bindAvatarSource(source);
        }
    }

    @Override
    protected final void setupViews() {
        super.setupViews();
        loadAvatars();
    }

    /**
     * Applies ImageContainerFunction to the bound observable, then PagePositionFunction with the
     * gallery's current item bound as its second argument. The result is whatever flatMapOptional
     * returns for those inputs.
     */
    protected final Optional<FlakeId> getCurrentAvatar() {
        return OptionalUtils.flatMapOptional(
                avatarObservable.transform(new ImageContainerFunction()),
                (Function) FunctionCombinators.bindSecond(
                        new PagePositionFunction(),
                        galleryView.getCurrentItem())
        );
    }

    /**
     * Stops album updates from reaching this activity once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (avatarObservable.isPresent()) {
            avatarObservable.get().removeObserver(this);
        }
        super.onDestroy();
    }

}
