package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's ids and times as the app reads them from JSON and compares them. */
@RunWith(RobolectricTestRunner.class)
public class IdTypesTest {
    private final ObjectMapper mapper = JacksonMapperHolder.getMapper();

    @Test
    public void flakeIdsAreElevenCharactersAndOrderAsText() throws Exception {
        FlakeId id = mapper.readValue("\"Ab3dEfGhIjK\"", FlakeId.class);
        assertEquals("\"Ab3dEfGhIjK\"", mapper.writeValueAsString(id));
        assertEquals(FlakeId.fromString("Ab3dEfGhIjK"), id);
        assertTrue(FlakeId.fromString("Ab3dEfGhIjA").compareTo(id) < 0);
        assertEquals(11, FlakeId.random().toString().length());
        assertNotEquals(FlakeId.random(), FlakeId.random());
    }

    @Test(expected = IllegalArgumentException.class)
    public void flakeIdOfAnotherLengthIsRejected() {
        FlakeId.fromString("too-short");
    }

    @Test
    public void anchorsAreFlakeIdsOrTheTwoEnds() {
        assertSame(Anchor.OLDEST, Anchor.fromString("$oldest"));
        assertSame(Anchor.NEWEST, Anchor.fromString("$newest"));
        assertEquals(FlakeId.fromString("Ab3dEfGhIjK"), Anchor.fromFlakeId(FlakeId.fromString("Ab3dEfGhIjK")));
    }

    @Test
    public void timestampsReadSecondsOrMillisecondsInUtc() throws Exception {
        assertEquals(1000L, Timestamp.fromString("1970-01-01 00:00:01").millis);
        assertEquals(1250L, mapper.readValue("\"1970-01-01 00:00:01.250\"", Timestamp.class).millis);
        assertEquals("\"1970-01-01 00:00:01\"", mapper.writeValueAsString(Timestamp.ofMillis(1250L)));
        assertTrue(Timestamp.ofMillis(1).compareTo(Timestamp.ofMillis(2)) < 0);
    }
}
