/*
 * Turns a parsed WiperLink into one LinkActions call, chosen by the key of its first segment.
 * Plain keys (people, user, room, open_music_player, open_confirm_email, open_profile) are tested
 * first. Then come registration confirmation, confirm_email with host, email and key segments, and
 * send_to_chat carrying '+'-separated resource URIs and text. A link with no first segment or an
 * unknown key does nothing. Any exception thrown while parsing or dispatching is logged rather
 * than passed to the caller.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperLinkHandler {

	public static final Logger LOG = LoggerFactory.getLogger(WiperLinkHandler.class);
	
	private static final HttpsUriFunction uriFunction = new HttpsUriFunction();
	private static final SplitByPlus splitFunction = new SplitByPlus();
	
	final LinkActions actions;
	
	public interface LinkActions {

		void confirmEmail(URI host, String login, String code);

		void confirmLogin(String login, String code);

        void openUserChat(AccountId userId, Optional<FlakeId> messageId);

        void openRoom(FlakeId roomId);

		void sendText(String itemBody);

		void sendToChat(Iterable<String> resourceURIs, Optional<String> textMessage);

		void openMusicPlayer();
		
		void openProfile();

        void openMovie(long movieId);
		
		void openPeople();

		void openConfirmEmail();
	}

	
	public WiperLinkHandler(LinkActions linkActions) {
        this.actions = Preconditions.checkNotNull(linkActions);
	}


	
	public final void handleLink(WiperLink link) {
		try {
			WiperLink.Segment first = link.firstSegment();
			if(first == null) {
				return;
			}

			if(StringUtils2.isEqual(first.key, "people")) {
				actions.openPeople();
			} else if(StringUtils2.isEqual(first.key, "user")) {
				// A user segment without a value falls back to "0". A non-numeric value throws
				// NumberFormatException, which the catch below logs.
				AccountId userId = AccountId.fromLong(Long.parseLong(link.getSegment("user").value.or("0")));
				WiperLink.Segment msg = link.getSegment("msg");
				// The message id is used only when the msg segment has depth 1; otherwise the chat
				// opens without a target message.
				if(msg != null && msg.depth == 1) {
					FlakeId messageId = FlakeId.fromString(msg.value.get());
					actions.openUserChat(userId, Optional.of(messageId));
				} else {
					actions.openUserChat(userId, Optional.<FlakeId>absent());
				}
			} else if(StringUtils2.isEqual(first.key, "room")) {
				FlakeId roomId = FlakeId.fromString(link.getSegment("room").value.or("0"));
				WiperLink.Segment msg = link.getSegment("msg");
				if(msg != null && msg.depth == 1) {
					// Parsing still runs here, so an unparsable msg value ends in the catch below
					// and the room is not opened.
					RoomMessageId messageId = RoomMessageId.parse(msg.value.get());
					actions.openRoom(roomId);
				} else {
					actions.openRoom(roomId);
				}
			} else if(StringUtils2.isEqual(first.key, "open_music_player")) {
				actions.openMusicPlayer();
			} else if(StringUtils2.isEqual(first.key, "open_confirm_email")) {
				actions.openConfirmEmail();
            } else if(StringUtils2.isEqual(first.key, "open_profile")) {
                actions.openProfile();
			} else if(link.isEmailConfirmation()) {
				WiperLink.Segment host = link.getSegment("host");
				WiperLink.Segment login = link.getSegment("login");
				WiperLink.Segment key = link.getSegment("key");
	
				Optional<URI> hostUri = host.value.transform(uriFunction);
				Optional<String> loginName = login.value;
				Optional<String> keyCode = key.value;
	
				if(!hostUri.isPresent() || !loginName.isPresent() || !keyCode.isPresent()) {
					LOG.error("Failed to handle link " + link.toString() + " for registration confirmation");
					return;
				}
	
				actions.confirmLogin(loginName.get(), keyCode.get());
	
			} else if(link.segmentCount() >= 4 && StringUtils2.isEqual((first = link.firstSegment()).key, "confirm_email") && !first.value.isPresent()) {
				WiperLink.Segment host = link.getSegment("host");
				WiperLink.Segment email = link.getSegment("email");
				WiperLink.Segment key = link.getSegment("key");
	
				Optional<URI> hostUri = host.value.transform(uriFunction);
				Optional<String> emailName = email.value;
				Optional<String> keyCode = key.value;
	
				if(!hostUri.isPresent() || !emailName.isPresent() || !keyCode.isPresent()) {
					LOG.error("Failed to handle link " + link.toString() + " for email confirmation");
					return;
				}
	
				actions.confirmEmail(hostUri.get(), emailName.get(), keyCode.get());
	
			} else if(link.segmentCount() >= 2 && StringUtils2.isEqual((first = link.firstSegment()).key, "send_to_chat") && !first.value.isPresent()) {
				
				// A missing resource_uri gives an empty list; a value of "a+b" gives [a, b].
				Iterable<String> resourceUris = link.getSegmentValue("resource_uri")
					.transform(splitFunction)
					.or(Collections.<String>emptyList());
				
				Optional<String> textData = link.getSegmentValue("text_data")
					.transform(Converters.<String, String>backwardFunction(WiperLink.ENCODER));
				
				// Resources take priority, and the text goes along as an optional extra. Text
				// alone goes through sendText. With neither, the link is only logged.
				boolean resourcesPresent = !CollectionUtils.isEmpty(resourceUris);
				if(resourcesPresent) {
					actions.sendToChat(resourceUris, textData);
				} else if(textData.isPresent()) {
					actions.sendText(textData.get());
				} else {
					LOG.warn("Incorrect wiperLink: {}", link);
				}
				
			}
		} catch (Exception e) {
			LOG.error("Failed to handle link " + link.toString() + " due to exception", e);
			return;
		}
	}
	
	static final class HttpsUriFunction implements Function<String, URI> {
		private HttpsUriFunction() { }
		
		@Override
		public final URI apply(final String from) {
			return URI.create("https://" + from);
		}
	}
	
	static final class SplitByPlus implements Function<String, Iterable<String>> {
		private SplitByPlus() { }
		
		@Override
		public final Iterable<String> apply(final String from) {
			return Lists.newArrayList(StringUtils2.split(from, '+'));
		}
	}
	
}
