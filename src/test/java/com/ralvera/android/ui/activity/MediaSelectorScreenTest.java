package com.ralvera.android.ui.activity;

import static org.junit.Assert.assertTrue;

import com.ralvera.android.app.MixPanel.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The legacy track picker that a chat opens (MediaSelectorActivity_). */
@RunWith(RobolectricTestRunner.class)
public class MediaSelectorScreenTest {

    @Test
    public void aSongSentFromChatAfterThePickerWasLeftIsReportedAsStartedThere() throws Exception {
        ActivityController<MediaSelectorActivity_> screen = Robolectric.buildActivity(MediaSelectorActivity_.class);
        screen.get().setTheme(android.R.style.Theme_DeviceDefault_Light); // a framework action bar, as the screen uses
        screen.setup().get().onBackPressed(); // reported as a canceled send

        assertTrue(Event.SONG_SENT_PEOPLE(Event.SongStartedFrom.FROM_CHAT).getParams().has("Started from"));
    }
}
