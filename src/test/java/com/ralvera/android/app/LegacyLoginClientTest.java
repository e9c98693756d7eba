package com.ralvera.android.app;

import static org.junit.Assert.assertTrue;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.client.WiperClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;

/** The legacy login screens' client, as the application builds it for an account. */
@RunWith(RobolectricTestRunner.class)
public class LegacyLoginClientTest {

    @Test
    public void aLegacyClientKeepsItsDatabaseUnderItsAccountsCacheDirectory() throws Exception {
        final WiperApplication app = (WiperApplication) RuntimeEnvironment.getApplication();
        final ListenableFuture<WiperClient> created = app.createNewClientAsync(
                WiperAccountContainer.of("legacy-user", "secret1", URI.create("http://127.0.0.1:9/"), null));
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return created.isDone();
            }
        });
        final WiperClient client = created.get();
        final File databaseDir = client.getContext().getCacheLayout().getDatabaseCacheDir();
        assertTrue(databaseDir.isDirectory());
        assertTrue(databaseDir.getPath().startsWith(app.cacheDir.get().getPath()));
        assertTrue(databaseDir.getPath().contains("legacy-user"));
        client.shutdown(false);
    }
}
