package com.ralvera.android.ui.gallery;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A gallery's page (GalleryPageView) loading its image. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPageViewTest {

    @Test
    public void anImageThatFailsToLoadShowsNoSpinner() {
        GalleryPageView page = GalleryPageView.create(RuntimeEnvironment.getApplication());
        page.setImage(new ImageContainer(Uri.fromFile(new File("/nonexistent/photo.jpg"))));
        page.imageTarget.onBitmapFailed(null); // the image loader's answer for a missing file
        assertEquals(View.GONE, page.spinner.getVisibility());
    }
}
