package com.ralvera.core.struct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.JacksonMapperHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group chat's messages as the server sends them: a member's text, and the room's own events. */
@RunWith(RobolectricTestRunner.class)
public class TRoomMessageJsonTest {
    private final ObjectMapper mapper = JacksonMapperHolder.getMapper();

    @Test
    public void textMessageKeepsItsContentAndSendsTheRoom() throws Exception {
        TRoomMessage message = mapper.readValue("{\"id\": 7, \"type\": \"message\", \"from\": 42, \"status\": \"read\","
                + " \"created\": \"2015-03-02 10:20:30\", \"data\": {\"type\": \"text\", \"local_id\": \"l-1\", \"text\": \"Hi all\"}}",
                TRoomMessage.class);
        assertEquals(AccountId.fromLong(42), TRoomMessage.getFrom.apply(message));
        assertEquals(MessageDeliveryStatus.read, TRoomMessage.getStatus.apply(message));
        assertFalse(TRoomMessage.hasMusic.apply(message));

        new TRoomMessage.RoomIDUpdater(FlakeId.fromString("Ab3dEfGhIjK")).apply(message);
        JsonNode data = mapper.valueToTree(message).get("data");
        assertEquals("Hi all", data.get("text").asText());
        assertEquals("l-1", data.get("local_id").asText());
        assertEquals("Ab3dEfGhIjK", data.get("room_id").asText());
    }

    @Test
    public void eventCarriesItsTargetMemberAndNoContent() throws Exception {
        TRoomMessage event = mapper.readValue("{\"id\": 8, \"type\": \"event\", \"from\": 42,"
                + " \"data\": {\"type\": \"room_user_added\", \"account\": 43, \"text\": \"ignored\"}}", TRoomMessage.class);
        TRoomMessage earlier = mapper.readValue("{\"id\": 3, \"type\": \"message\", \"data\": {\"type\": \"text\"}}", TRoomMessage.class);
        JsonNode data = mapper.valueToTree(event).get("data");
        assertEquals("room_user_added", data.get("type").asText());
        assertEquals(43, data.get("account").asLong());
        assertNull(data.get("text"));
        assertEquals(ImmutableList.of(earlier, event), TRoomMessage.orderByID.sortedCopy(ImmutableList.of(event, earlier)));
    }
}
