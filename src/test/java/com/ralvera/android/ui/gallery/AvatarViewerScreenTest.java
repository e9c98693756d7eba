package com.ralvera.android.ui.gallery;

import static com.ralvera.android.app.SignedInApp.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.ralvera.AccountByUsername;
import com.ralvera.CurrentUser;
import com.ralvera.FileUploadData;
import com.ralvera.FlakeId;
import com.ralvera.MetaInfo;
import com.ralvera.UiUtils;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.ui.contacts.profile.activity.ProfileActivity;
import com.ralvera.android.ui.contacts.profile.activity.ProfileActivity_;
import com.ralvera.core.struct.TAccount;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

/** A tap on another user's avatar in their profile opens their avatar album full-screen. */
@RunWith(RobolectricTestRunner.class)
public class AvatarViewerScreenTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void aUsersAvatarOpensFromTheirProfile() throws Exception {
        server = WiperServer.start();
        SignedInApp.logIn(server, "robert");
        CurrentUser robert = UiUtils.getCurrentUser().get();
        File file = File.createTempFile("avatar", ".png");
        Files.write(file.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        FlakeId avatar = await(robert.uploadAvatar(FileUploadData.of(file, Optional.<MetaInfo>absent())));
        await(robert.setAvatarAsFirstAlbumItem(avatar));
        SignedInApp.logOut();

        WiperClient alice = SignedInApp.logIn(server, "alice");
        TAccount found = await(alice.accountManager.find(AccountByUsername.request("robert")));
        Activity search = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileActivity.startWithAccount(search, found);
        ProfileActivity_ profile = Robolectric.buildActivity(ProfileActivity_.class,
                Shadows.shadowOf(search).getNextStartedActivity()).setup().get();
        final GalleryView gallery = profile.findViewById(R.id.gallery_view);
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return gallery.getSelectedView() != null;
            }
        });
        gallery.getSelectedView().performClick();

        final AvatarViewerActivity_ viewer = Robolectric.buildActivity(AvatarViewerActivity_.class,
                Shadows.shadowOf(profile).getNextStartedActivity()).setup().get();
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return viewer.galleryView.getCount() == 1;
            }
        });
        assertEquals(avatar, viewer.getCurrentAvatar().get());
    }

}
