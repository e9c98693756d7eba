package com.ralvera.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.ui.MainActivityTab;
import com.ralvera.android.ui.MainActivity_;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's MORE tab: each entry of its grid is captioned in words (no format placeholder); the toolbar offers
 * no action of another screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void theGridsEntriesAreCaptionedInWords() throws Exception {
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.viewPager.setCurrentItem(MainActivityTab.MORE.ordinal());
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        GridView grid = ((MoreGridFragment) main.getPagerAdapter().getFragmentAt(MainActivityTab.MORE.ordinal())).gridView;
        // every entry is on the screen (one column left the last one below it)
        assertEquals(grid.getAdapter().getCount(), grid.getChildCount());
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            captions.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.caption)).getText().toString());
        }
        assertTrue(captions.toString(), captions.contains("Notifications"));
        for (String caption : captions) {
            assertFalse(caption, caption.contains("%"));
        }
    }

    @Test
    public void theToolbarShowsNoActionOnTheMoreTab() throws Exception {
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.viewPager.setCurrentItem(MainActivityTab.MORE.ordinal());
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Menu menu = Shadows.shadowOf(main).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getTitle().toString(), menu.getItem(i).isVisible());
        }
    }
}
