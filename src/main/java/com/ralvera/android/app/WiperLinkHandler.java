/*
 * Turns link strings into calls on a Reaction callback. handleLink parses the string and passes
 * the result to handleWiperLink. handleWiperLink picks an action from the key of the first
 * segment: the people view, a chat for a user, the sharing view, or a registration confirmation.
 * Exceptions raised while handling a link are logged, not thrown. The no-argument constructor
 * installs ReactionStub, so links are parsed but cause no action.
 */
package com.ralvera.android.app;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ralvera.android.app.link.WiperLink;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.utils.CodeStyle;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperLinkHandler {
  private static final Logger log = LoggerFactory.getLogger(WiperLinkHandler.class);
  /**
   * The transformer keeps no state, so one static instance serves every handler and every confirm
   * link.
   */
  private static final HostToURI hostToUriTransformer = new HostToURI();

  /**
   * Receives every action chosen from a link; the constructor rejects null.
   */
  private final Reaction reaction;

  public WiperLinkHandler() {
    this(new ReactionStub());
  }

  public WiperLinkHandler(Reaction reaction) {
    this.reaction = Validate.notNull(reaction);
  }

  public void handleLink(String unisonLink) {
    // A null result means the string was not recognised as a link, and it is then dropped without
    // logging.
    WiperLink link = WiperLink.parse(unisonLink);
    if(link != null) {
      try {
        handleWiperLink(link);
      } catch (Exception ex) {
        log.debug("Link handling failed due to exception: ", ex);
      }
    }
  }

  public void handleWiperLink(final WiperLink wiperLink) {
    try {
      final WiperLink.Segment firstSegment = wiperLink.getSegment(0);
      // A link with no first segment is ignored. The keys are checked in order, so "people",
      // "user" and "open_sharing" win over the confirm-link test.
      if(firstSegment != null) {
        if(StringUtils.equals(firstSegment.getKey(), "people")) {
          reaction.openPeopleView();
        } else if(StringUtils.equals(firstSegment.getKey(), "user")) {
          handlePersonLink(wiperLink);
        } else if(StringUtils.equals(firstSegment.getKey(), "open_sharing")) {
          reaction.openSharingView();
        } else if(wiperLink.isConfirmLink()) {
          handleConfirmLink(wiperLink);
        }
      }
    } catch (Exception ex) {
      // Failures from the handlers end up here, for example a missing segment, a non-numeric user
      // id or a malformed host, so a bad link never reaches the caller.
      log.error("Failed to handle link " + wiperLink.toString() + " due to exception", ex);
    }
  }

  private void handleConfirmLink(WiperLink wiperLink) {
    // Segments are looked up by name. If one is missing, the getValue call below throws and the
    // exception is caught in handleWiperLink.
    WiperLink.Segment hostSegment = wiperLink.getSegment("host");
    WiperLink.Segment emailSegment = wiperLink.getSegment("login");
    WiperLink.Segment pinSegment = wiperLink.getSegment("key");

    // The host value is prefixed with the https scheme. URI.create throws IllegalArgumentException
    // for a host that does not form a valid URI.
    Optional<URI> serverUri = hostSegment.getValue().transform(hostToUriTransformer);
    Optional<String> email = emailSegment.getValue();
    Optional<String> pin = pinSegment.getValue();

    // All three values are required. If any is absent, only an error is logged and the reaction is
    // not called.
    if(serverUri.isPresent() && email.isPresent() && pin.isPresent()) {
      reaction.confirmRegistration(serverUri.get(), email.get(), pin.get());
    } else {
      log.error("Failed to handle link " + wiperLink.toString() + " for registration confirmation");
    }
  }

  private void handlePersonLink(WiperLink wiperLink) {
    // A user segment with no value falls back to "0", which gives account id 0. A non-numeric
    // value makes Long.parseLong throw NumberFormatException.
    String accountIDString = wiperLink.getSegment("user").getValue().or("0");
    AccountId accountID = AccountId.fromLong(Long.parseLong(accountIDString));
    WiperLink.Segment messageSegment = wiperLink.getSegment("msg");

    // A message id is passed only when a msg segment exists at depth 1; otherwise the chat opens
    // with an absent message id.
    if((messageSegment != null) && (messageSegment.getDepth() == 1)) {
      // Optional.get throws IllegalStateException if the msg segment has no value.
      FlakeId messageID = FlakeId.fromString(messageSegment.getValue().get());
      reaction.openChatView(accountID, Optional.of(messageID));
    } else {
      reaction.openChatView(accountID, Optional.<FlakeId>absent());
    }
  }

  public static interface Reaction {
    public void openPeopleView();
    public void openSharingView();
    public void openChatView(AccountId opponentID, Optional<FlakeId> messageID);
    public void confirmRegistration(URI serverUri, String email, String pin);
  }

  /**
   * Each callback calls CodeStyle.noop and does nothing else; it is the default when no Reaction
   * is supplied.
   */
  public static class ReactionStub implements Reaction {

    @Override
    public void openPeopleView() {
      CodeStyle.noop();
    }
    @Override
    public void openSharingView() {
      CodeStyle.noop();
    }
    @Override
    public void openChatView(AccountId opponentID, Optional<FlakeId> messageID) {
      CodeStyle.noop();
    }
    @Override
    public void confirmRegistration(URI serverUri, String email, String pin) {
      CodeStyle.noop();
    }

  }

  /**
   * Maps a bare host string to an https URI for confirm links.
   */
  private static class HostToURI implements Function<String, URI> {
    @Override
    public URI apply(String input) {
      return URI.create("https://" + input);
    }
  }
}
