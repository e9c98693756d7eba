package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventTrackerTest {

    private final List<TrackedEvent> seen = new ArrayList<>();
    private final EventTracker.Sink sink = new EventTracker.Sink() {
        @Override
        public void onTrackedEvent(TrackedEvent event) {
            seen.add(event);
        }
    };

    @After
    public void tearDown() {
        EventTracker.getInstance().removeSink(sink);
    }

    @Test
    public void eventsReachTheRegisteredSinksWithTheirAttributesInOrder() {
        EventTracker.getInstance().addSink(sink);

        EventTracker.getInstance().log(new TrackedEvent("Watched video")
                .putAttribute("application", "Android")
                .putAttribute("minutes", 3)
                .putAttribute("application", "Android tablet"));

        assertEquals(1, seen.size());
        assertEquals("Watched video", seen.get(0).name);
        assertEquals(ImmutableMap.<String, Object>of("application", "Android tablet", "minutes", 3), seen.get(0).getAttributes());
        assertEquals(ImmutableMap.of("application", "Android tablet", "minutes", 3).keySet().asList(),
                seen.get(0).getAttributes().keySet().asList());
    }

    @Test
    public void aRemovedSinkHearsNothing() {
        EventTracker.getInstance().addSink(sink);
        EventTracker.getInstance().removeSink(sink);

        EventTracker.getInstance().log(new TrackedEvent("Started video"));

        assertTrue(seen.isEmpty());
    }
}
