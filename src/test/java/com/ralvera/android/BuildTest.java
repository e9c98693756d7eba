package com.ralvera.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's resources (aapt's R and resource table) and manifest reach the app under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void appResourcesAndManifestLoad() {
        assertEquals("com.ralvera.android", RuntimeEnvironment.getApplication().getPackageName());
        assertEquals("Wiper", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
