package com.ralvera.core.protocol.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.protocol.request.account.Check;
import com.ralvera.core.protocol.request.account.Logout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The JSON the app sends for an API request, and what it makes of the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestJsonTest {
    private final WiperApiConnection.Request<Check.CheckResult> request = Check.username("alice");

    @Test
    public void requestCarriesItsCommandToItsController() throws Exception {
        JsonNode json = new ObjectMapper().readTree(request.toJson());
        assertEquals(WiperApiConnection.Controller.account, request.getController());
        assertEquals("account", request.getController().toString());
        assertEquals(request.getApiVersion(), json.get("version").asText());
        assertEquals(request.getID(), json.get("request_id").asText());
        JsonNode command = json.get("commands").get(0);
        assertEquals("check", command.get("type").asText());
        assertEquals("username", command.get("field").asText());
        assertEquals("alice", command.get("value").asText());
        assertTrue(command.get("request_id").asText().startsWith("cmd-"));
        assertTrue(request.needsAuth());
    }

    @Test
    public void answerIsReadIntoTheCommandResult() throws Exception {
        Check.CheckResult result = request.buildResult(
                "{\"request_id\":\"r1\",\"commands\":[{\"type\":\"check\",\"data\":{\"exists\":true,\"suggestions\":[\"alice1\",\"alice_2\"]}}]}");
        assertTrue(result.isAlreadyInUse());
        assertEquals(Arrays.asList("alice1", "alice_2"), result.getSuggestions());
        assertFalse(result.hasErrors());
    }

    @Test
    public void errorInTheAnswerFailsTheRequestWithItsCode() throws Exception {
        try {
            request.buildResult("{\"commands\":[{\"type\":\"check\",\"errors\":[{\"code\":112,\"description\":\"bad value\",\"field\":\"value\"}]}]}");
            fail();
        } catch (WiperApiException e) {
            assertEquals(112, WiperApiException.getErrorCode(e));
            assertEquals("value", e.getError().field);
        }
    }

    @Test
    public void singleCommandRequestReadsItsAnswerAndErrors() throws Exception {
        Logout.Request logout = new Logout.Request();
        assertEquals("logout", new ObjectMapper().readTree(logout.toJson()).get("commands").get(0).get("type").asText());
        assertFalse(logout.needsAuth());
        assertEquals("logout", logout.buildResult("{\"commands\":[{\"type\":\"logout\"}]}").getType());
        try {
            logout.buildResult("{\"commands\":[{\"type\":\"logout\",\"errors\":[{\"code\":3}]}]}");
            fail();
        } catch (WiperApiException e) {
            assertEquals(3, WiperApiException.getErrorCode(e));
        }
    }
}
