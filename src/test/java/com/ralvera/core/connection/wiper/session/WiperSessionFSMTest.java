package com.ralvera.core.connection.wiper.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ralvera.ConnectionNotifier;
import com.ralvera.SessionHandler;
import com.ralvera.core.connection.wiper.session.WiperSessionFSM.Event;
import com.ralvera.core.connection.wiper.session.WiperSessionFSM.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The API session's life: login, binding, a re-login the server asks for, logout and errors. */
@RunWith(RobolectricTestRunner.class)
public class WiperSessionFSMTest {
    private final List<String> steps = new ArrayList<>();
    private final WiperSessionFSM fsm = WiperSessionFSM.createStateMachine(new SessionHandler() {
        @Override public void connect() { steps.add("connect"); }
        @Override public void login() { steps.add("login"); }
        @Override public void checkServerConfig() { steps.add("checkServerConfig"); }
        @Override public void startSession() { steps.add("startSession"); }
        @Override public void bindSession() { steps.add("bindSession"); }
        @Override public void onStarted() { steps.add("onStarted"); }
        @Override public void startPolling() { steps.add("startPolling"); }
        @Override public void logout() { steps.add("logout"); }
        @Override public void disconnect() { steps.add("disconnect"); }
    });

    private void fire(Event... events) {
        for (Event event : events) {
            fsm.fire(event);
        }
    }

    @Test
    public void loginBindsTheSessionAndAnAuthErrorLogsInAgain() {
        fire(Event.StartConnection, Event.ConnectWithoutCookies, Event.GotServerInfo, Event.CreatedNewSession,
                Event.SessionStarted);
        assertEquals(State.Binded, fsm.getCurrentState());
        assertEquals(State.LoggedIn, fsm.getCurrentStateId());
        assertEquals(Arrays.asList("connect", "login", "startSession", "bindSession", "onStarted", "startPolling"), steps);

        steps.clear();
        fire(Event.GotAuthRequiredError);
        assertEquals(State.StartingConnection, fsm.getCurrentState());
        fire(Event.ConnectWithCookies);
        assertEquals(Arrays.asList("connect", "checkServerConfig"), steps);

        steps.clear();
        fire(Event.GotServerInfo, Event.RestoredPreviousSession, Event.SessionRestarted, Event.Logout, Event.LoggedOut);
        assertEquals(State.LoggedOut, fsm.getCurrentState());
        assertEquals(Arrays.asList("startSession", "bindSession", "onStarted", "startPolling", "logout", "disconnect"), steps);
    }

    @Test
    public void eachPollsAnswerOrFailureStartsOneNextPoll() {
        fire(Event.StartConnection, Event.ConnectWithoutCookies, Event.GotServerInfo, Event.CreatedNewSession,
                Event.SessionStarted);
        steps.clear();
        fire(Event.GotPollingResponse, Event.RequestTimeout);
        assertEquals(State.Binded, fsm.getCurrentState());
        assertEquals(Arrays.asList("startPolling", "startPolling"), steps);
    }

    @Test
    public void aFailedBindIsSentOnceMore() {
        fire(Event.StartConnection, Event.ConnectWithoutCookies, Event.GotServerInfo, Event.CreatedNewSession);
        steps.clear();
        fire(Event.RequestTimeout);
        assertEquals(State.BindingSession, fsm.getCurrentState());
        assertEquals(Arrays.asList("bindSession"), steps);
    }

    @Test
    public void aConnectionErrorWhileLoggingInEndsLoggedOut() {
        fire(Event.StartConnection, Event.ConnectWithoutCookies, Event.ConnectionError);
        assertEquals(State.LoggedOut, fsm.getCurrentState());
        fire(Event.SessionStarted);
        assertEquals(State.LoggedOut, fsm.getCurrentState());
    }

    @Test
    public void theStatusNotificationShowsTheAppsTrafficWithTheState() {
        fsm.addTransitionCompleteListener(new ConnectionNotifier(RuntimeEnvironment.getApplication()).sessionListener);
        fire(Event.StartConnection);
        Notification shown = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        String text = shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith("Rx: "));
    }
}
