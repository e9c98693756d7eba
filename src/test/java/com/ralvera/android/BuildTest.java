package com.ralvera.android;

import static org.junit.Assert.assertEquals;

import com.ralvera.AppResources;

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

    /** AppResources writes these ids as numbers: the resource build must give them exactly. */
    @Test
    public void numericResourceIdsMatchTheBuild() {
        assertEquals(R.layout.file, AppResources.LayoutRes.file);
        assertEquals(R.drawable.ic_folder, AppResources.DrawableRes.ic_folder);
        assertEquals(R.string.internal_storage, AppResources.StringRes.internal_storage);
        assertEquals("This folder is empty",
                RuntimeEnvironment.getApplication().getString(AppResources.StringRes.empty_directory));
    }
}
