package com.ralvera.android.ui.gallery;

import static com.ralvera.android.app.SignedInApp.await;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.ralvera.CurrentUser;
import com.ralvera.FileUploadData;
import com.ralvera.FlakeId;
import com.ralvera.MetaInfo;
import com.ralvera.UiUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** The avatar editor's "delete": the shown photo leaves the album and the next one becomes the avatar. */
@RunWith(RobolectricTestRunner.class)
public class AvatarDeleteScreenTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void deletingTheAvatarMakesTheNextPhotoTheAvatar() throws Exception {
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");
        final CurrentUser me = UiUtils.getCurrentUser().get();
        final FlakeId first = await(me.uploadAvatar(photo()));
        FlakeId second = await(me.uploadAvatar(photo()));

        // the editor as the own profile opens it, at its first page (the avatar)
        final AvatarEditorActivity_ editor = Robolectric.buildActivity(AvatarEditorActivity_.class,
                AvatarEditorActivity_.intentBuilder(WiperApplication.getInstance()).withPage(Optional.<String>absent()).get()).setup().get();
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return editor.galleryView.getCount() == 2;
            }
        });
        assertEquals(second, editor.getCurrentAvatar().get());
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));

        final long alice = server.accountId("alice");
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return first.toString().equals(server.avatarOf(alice)) && first.equals(me.getAvatarId().orNull());
            }
        });
        assertEquals(Collections.singletonList(first), me.getAlbum().get());
    }

    private static FileUploadData photo() throws Exception {
        File file = File.createTempFile("avatar", ".png");
        Files.write(file.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        return FileUploadData.of(file, Optional.<MetaInfo>absent());
    }

}
