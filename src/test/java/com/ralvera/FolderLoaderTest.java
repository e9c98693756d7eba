package com.ralvera;

import static org.junit.Assert.assertTrue;

import android.support.v4.content.Loader;

import com.google.common.base.Supplier;
import com.ralvera.android.app.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A folder's listing (FolderLoader), reloaded as the folder changes. */
@RunWith(RobolectricTestRunner.class)
public class FolderLoaderTest {

    @Test
    public void eachChangeOfTheFolderIsListed() throws Exception {
        final File dir = Files.createTempDirectory("folder").toFile();
        final List<List<File>> listings = new ArrayList<List<File>>();
        FolderLoader loader = new FolderLoader(RuntimeEnvironment.getApplication(), dir.getPath());
        loader.registerListener(0, new Loader.OnLoadCompleteListener<List<File>>() {
            public void onLoadComplete(Loader<List<File>> l, List<File> files) {
                listings.add(files);
            }
        });
        loader.startLoading();
        listed(listings); // empty at first

        // two changes at once (the first reload is dropped for the second), then one more
        assertTrue(new File(dir, "a").mkdir() && new File(dir, "b").mkdir());
        Thread.sleep(500);
        listed(listings, new File(dir, "a"), new File(dir, "b"));
        assertTrue(new File(dir, "c").mkdir());
        listed(listings, new File(dir, "a"), new File(dir, "b"), new File(dir, "c"));
        loader.reset();
    }

    /** Waits until the last listing delivered is the given one. */
    private static void listed(final List<List<File>> listings, final File... files) {
        SignedInApp.waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return !listings.isEmpty() && listings.get(listings.size() - 1).equals(Arrays.asList(files));
            }
        });
    }
}
