package com.ralvera.android.ui.gallery;

import static com.ralvera.android.app.SignedInApp.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.ralvera.CurrentUser;
import com.ralvera.FileUploadData;
import com.ralvera.FlakeId;
import com.ralvera.MetaInfo;
import com.ralvera.UiUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.ui.contacts.profile.activity.MyProfileActivity;
import com.ralvera.android.ui.contacts.profile.activity.MyProfileActivity_;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * The own profile's avatars: its strip's plus button uploads a chosen picture as the avatar, and the avatar editor it
 * opens makes the shown image the avatar with "set as primary"; both as the server sees it. The profile's header shows
 * the primary photo.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarEditorScreenTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void setAsPrimaryMakesTheShownImageTheAvatarOnTheServer() throws Exception {
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");
        final CurrentUser me = UiUtils.getCurrentUser().get();
        await(me.uploadAvatar(picture()));
        await(me.uploadAvatar(picture()));

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MyProfileActivity.start(home);
        MyProfileActivity_ profile = Robolectric.buildActivity(MyProfileActivity_.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        profile.findViewById(R.id.fab).performClick();
        Intent editorIntent = Shadows.shadowOf(profile).getNextStartedActivity();
        final AvatarEditorActivity_ editor = Robolectric.buildActivity(AvatarEditorActivity_.class, editorIntent).setup().get();
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return editor.galleryView.getCount() == 2;
            }
        });

        editor.galleryView.pager.setCurrentItem(1);
        final FlakeId shown = me.getAlbum().get().get(1);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_primary));

        final long alice = server.accountId("alice");
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return shown.toString().equals(server.avatarOf(alice));
            }
        });
    }

    @Test
    public void aPictureChosenWithTheProfilesPlusButtonBecomesTheAvatarOnTheServer() throws Exception {
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MyProfileActivity.start(home);
        MyProfileActivity_ profile = Robolectric.buildActivity(MyProfileActivity_.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // the avatar strip on the profile's details: its first item, the plus button, offers the camera or a chosen picture
        Shadows.shadowOf(profile.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        RecyclerView strip = ReflectionHelpers.getField(profile, "avatarStrip");
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // "Choose from gallery"
        ShadowActivity shadow = Shadows.shadowOf(profile);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture().getFile())));

        final CurrentUser me = UiUtils.getCurrentUser().get();
        final long alice = server.accountId("alice");
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return me.getAlbum().get().size() == 1 && me.getAlbum().get().get(0).toString().equals(server.avatarOf(alice));
            }
        });
    }

    @Test
    public void theOwnProfilesHeaderShowsThePrimaryPhoto() throws Exception {
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");
        final CurrentUser me = UiUtils.getCurrentUser().get();
        await(me.uploadAvatar(picture(30, 40)));
        await(me.uploadAvatar(picture(40, 30))); // the newest photo is the primary one

        MyProfileActivity_ profile = Robolectric.buildActivity(MyProfileActivity_.class).setup().get();
        final GalleryView header = profile.findViewById(R.id.gallery_view);
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the image loader hands its results on in timed batches
                return header.getSelectedView() != null && header.getSelectedView().imageView.getDrawable() instanceof BitmapDrawable;
            }
        });
        Bitmap shown = ((BitmapDrawable) header.getSelectedView().imageView.getDrawable()).getBitmap();
        assertEquals("40x30", shown.getWidth() + "x" + shown.getHeight());
    }

    private static FileUploadData picture(int width, int height) throws Exception {
        File file = File.createTempFile("avatar", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return FileUploadData.of(file, Optional.<MetaInfo>absent());
    }

    private static FileUploadData picture() throws Exception {
        File file = File.createTempFile("avatar", ".png");
        Files.write(file.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        return FileUploadData.of(file, Optional.<MetaInfo>absent());
    }

}
