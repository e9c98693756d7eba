package com.ralvera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.LauncherActivity;
import com.ralvera.android.ui.onboarding.activity.OnBoardingActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The start as the manifest makes it: WiperApplication binds its services, the launcher routes. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void applicationBindsItsServicesAndTheLauncherWithNoAccountOpensOnboarding() {
        WiperApplication app = (WiperApplication) RuntimeEnvironment.getApplication();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(app.clientService.service.get());
        assertNotNull(app.notificationService.service.get());
        assertNotNull(app.legacyClientService.getBinding());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(OnBoardingActivity_.class.getName(), next.getComponent().getClassName());
    }
}
