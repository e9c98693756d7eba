/*
 * Link actions in which each of the eleven callbacks has an empty body, so passing this as the
 * handler turns any parsed link into a no-op.
 */
package com.ralvera;

import com.google.common.base.Optional;

import java.net.URI;

/**
 * Has no fields, so a single instance can be shared by any number of callers.
 */
public final class NoOpCallback implements WiperLinkHandler.LinkActions {
	@Override
	public final void openProfile() {
	}
	
	@Override
	public final void openPeople() {
	}
	
	@Override
	public final void openMovie(long movieId) {
	}
	
	@Override
	public final void openUserChat(AccountId userId,
	                               Optional<FlakeId> messageId) {
	}
	
	@Override
	public final void openRoom(FlakeId roomId) {
	}
	
	@Override
	public final void sendToChat(Iterable<String> resourceUris, Optional<String> textData) {
	}
	
	@Override
	public final void sendText(String textData) {
	}
	
	@Override
	public final void confirmLogin(String confirmationCode, String accountToken) {
	}
	
	@Override
	public final void confirmEmail(URI uri, String email, String code) {
	}
	
	@Override
	public final void openConfirmEmail() {
	
	}
	
	@Override
	public final void openMusicPlayer() {
	}
}
