package com.ralvera;

/**
 * The work behind each step of the API session machine (WiperSessionFSM): each entry or transition
 * action calls one of these, and the handler answers with the machine's next event.
 */
public interface SessionHandler {
    /** Opens the connection; answers ConnectWithCookies or ConnectWithoutCookies. */
    void connect();

    /** Logs in with the stored credentials. */
    void login();

    /** Checks the server configuration; answers GotServerInfo, or ConnectWithoutCookies if a login is needed. */
    void checkServerConfig();

    /** Answers CreatedNewSession or RestoredPreviousSession. */
    void startSession();

    /** Binds the session on the server; answers SessionStarted, SessionRestarted or SessionExpired. */
    void bindSession();

    /** Runs once the session is bound. */
    void onStarted();

    /** Polls the server's events while bound. */
    void startPolling();

    /** Logs out; answers LoggedOut. */
    void logout();

    /** Drops the session state and stops polling. */
    void disconnect();
}
