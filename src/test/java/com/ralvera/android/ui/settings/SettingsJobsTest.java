package com.ralvera.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.Attachment;
import com.ralvera.BackupAwareAccountController;
import com.ralvera.MediaTypeFilter;
import com.ralvera.PurchaseResult;
import com.ralvera.UserInfo;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.android.ui.LauncherActivity;
import com.ralvera.android.ui.onboarding.activity.OnBoardingActivity_;
import com.ralvera.stub.server.WiperServer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screens of a signed-in app: what a row sets is what the code that uses it reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private WiperServer server;

    /** The account slot is process-wide: an earlier test's stored account goes first (as SessionJobsTest.logOut). */
    @Before
    public void signIn() throws Exception {
        WiperClientService.disconnectClient();
        done(BackupAwareAccountController.create(RuntimeEnvironment.getApplication()).removeCurrentAccount());
        done(PurchaseResult.getAccountSlot().removeCurrentAccount());
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");
    }

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    private static void done(final ListenableFuture<?> future) {
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return future.isDone();
            }
        });
    }

    private static ListView rows(Activity screen) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    private static void tapRow(ListView rows, String key) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof Preference && (key.equals(((Preference) row).getKey()) || key.equals(((Preference) row).getTitle()))) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void messageContentSwitchIsReadByNotifications() {
        assertTrue(WiperApplication.getInstance().storage.isShowMessageContent());
        tapRow(rows(Robolectric.buildActivity(NotificationsSettingsActivity.class).setup().get()), "show_message_content");
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return !WiperApplication.getInstance().storage.isShowMessageContent();
            }
        });
    }

    @Test
    public void saveToGallerySwitchIsReadByTheDownloader() {
        assertTrue(WiperApplication.getInstance().storage.isSaveIncomingToGallery());
        tapRow(rows(Robolectric.buildActivity(SaveMediaSettingsActivity.class).setup().get()), "incoming_save_to_gallery");
        assertFalse(WiperApplication.getInstance().storage.isSaveIncomingToGallery());
    }

    @Test
    public void autoDownloadChoiceIsReadByTheMediaFilter() {
        WiperApplication app = WiperApplication.getInstance();
        Attachment photo = (Attachment) Proxy.newProxyInstance(Attachment.class.getClassLoader(), new Class<?>[] {Attachment.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getContentType") ? "image/jpeg" : Boolean.FALSE;
                    }
                });
        assertTrue(new MediaTypeFilter(app, app.storage).apply(photo));
        tapRow(rows(Robolectric.buildActivity(AutoDownloadSettingsActivity.class).setup().get()), "auto_download_mobile_data");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(choice.getListView().getAdapter().getView(0, null, choice.getListView()), 0, 0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new MediaTypeFilter(app, app.storage).apply(photo));
    }

    /** The settings screen of a debuggable build, as developers run it (the logout row is among the developer options), with its logout row tapped. */
    private static ActivityController<SettingsActivity> logoutTapped() throws Exception {
        Field debugMode = UserInfo.class.getField("debugMode");
        debugMode.setAccessible(true);
        debugMode.setBoolean(WiperApplication.getInstance().getConfig(), true);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) controller.get().getFragmentManager().findFragmentById(R.id.settings_fragment).getView().findViewById(android.R.id.list);
        for (int i = 0; i < 6; i++) {
            tapRow(rows, "version");
        }
        tapRow(rows, "Logout");
        return controller;
    }

    @Test
    public void developerLogoutEndsTheSessionAndTheNextStartIsOnboarding() throws Exception {
        logoutTapped();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sessionEnded();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(OnBoardingActivity_.class.getName(), Shadows.shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLogoutQuestionIsStillAskedAfterARotation() throws Exception {
        ActivityController<SettingsActivity> controller = logoutTapped();
        controller.recreate(); // e.g. the device is rotated
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("dialog")).getDialog().isShowing());
    }

    @Test
    public void deleteAccountDeletesItOnTheServerAndEndsTheSession() {
        DeleteAccountActivity_ screen = Robolectric.buildActivity(DeleteAccountActivity_.class).setup().get();
        screen.findViewById(R.id.delete_account_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sessionEnded();
        assertEquals(0, server.accountId("alice"));
    }

    /** Until the session is over and its stored account gone. */
    private static void sessionEnded() {
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return WiperApplication.getInstance().getCurrentSession() == null
                        && BackupAwareAccountController.create(RuntimeEnvironment.getApplication()).getAccount() == null;
            }
        });
    }
}
