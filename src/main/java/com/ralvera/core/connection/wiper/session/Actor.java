/*
 * Declares the no-argument, void actions of a session: server info lookup, cookie checks, login,
 * binding, polling, logout, stability marking and recovery.
 */
package com.ralvera.core.connection.wiper.session;

public interface Actor {

	void getServerInfo();
	void checkAuthCookiesExistence();
	void login();
	void bindSession();

	void sessionStarted();

	void logout();
	void clearStoredStateAndCookies();

	void markAsUnstable();
	void markAsStable();

	void tryToRestoreSession();
	void pollEvents();
}
