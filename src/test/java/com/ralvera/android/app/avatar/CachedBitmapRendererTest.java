package com.ralvera.android.app.avatar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.android.app.WiperApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** The application's cached bitmap renderer, as the legacy avatar and attachment previews use it. */
@RunWith(RobolectricTestRunner.class)
public class CachedBitmapRendererTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anImageThatFailedToRenderIsRenderedOnceItIsThere() throws Exception {
        final WiperApplication app = (WiperApplication) RuntimeEnvironment.getApplication();
        // renders finish on the calling thread, as a quick one can on a free pool thread
        ReflectionHelpers.setField(app, "executor", MoreExecutors.newDirectExecutorService());
        final CachedBitmapRenderer renderer = app.getCachedBitmapRenderer();
        final File image = new File(folder.getRoot(), "avatar.png");

        assertNull(renderer.render(image).get()); // no image there yet

        try (OutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(renderer.render(image).get());
    }
}
