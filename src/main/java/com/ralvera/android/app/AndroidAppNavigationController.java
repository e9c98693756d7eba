/*
 * Carries out navigation requests by starting app activities from the application context. It owns
 * a WiperLinkHandler that gets this controller as its reaction, and it forwards both raw link
 * strings and parsed links to it. People and sharing requests both start the main activity. Chat
 * requests first get the contact as a future and start the chat activity only after it succeeds.
 * Registration confirmation is handed on to a separately set reaction, and is dropped while none
 * is set.
 */
package com.ralvera.android.app;

import android.content.Intent;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.link.WiperLink;
import com.ralvera.android.ui.activity.ChatActivity_;
import com.ralvera.android.ui.activity.MainActivity_;
import com.ralvera.client.contact.Contact;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.utils.CodeStyle;

import java.net.URI;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidAppNavigationController implements WiperLinkHandler.Reaction {
    private static final Logger log = LoggerFactory.getLogger(AndroidAppNavigationController.class);

    private final WiperApplication application;
    /**
     * Built during field initialisation with this controller as its reaction, so link handling
     * ends up in the navigation methods of this class.
     */
    private final WiperLinkHandler wiperLinkHandler = new WiperLinkHandler(this);
    /**
     * May stay null, in which case confirmRegistration does nothing beyond logging.
     */
    private RegistrationConfirmReaction registrationConfirmReaction;

    public interface RegistrationConfirmReaction {
        void confirmRegistration(URI apiUri, String email, String pin);
    }

    public AndroidAppNavigationController(WiperApplication application) {
        // Validate.notNull throws NullPointerException for a null application and otherwise
        // returns it.
        this.application = Validate.notNull(application);
    }

    @Override
    public void openPeopleView() {
        log.debug("Navigating to main activity");
        // With CLEAR_TOP and SINGLE_TOP, an existing main activity in the task has the activities
        // above it finished and receives the intent, instead of a new instance being created.
        application.startActivity(MainActivity_.intent(application)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .get());
    }

    @Override
    public void openSharingView() {
        log.debug("Navigating to sharing view");
        // Builds the same intent as openPeopleView, so the main activity receives no
        // sharing-specific extra here.
        application.startActivity(MainActivity_.intent(application)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .get());
    }

    @Override
    public void openChatView(final AccountId opponentID, final Optional<FlakeId> messageID) {
        log.debug("Navigating to chat with {} and to message {}", opponentID, messageID);
        ListenableFuture<Contact> opponentContact = Wiper.getOrAddContact(opponentID);

        // An already cancelled future gets no callback, so no chat is opened.
        if (!opponentContact.isCancelled()) {
            Futures.addCallback(opponentContact, new FutureCallback<Contact>() {
                @Override
                public void onSuccess(Contact result) {
                    // The resolved contact itself is not used; a message id is attached only when
                    // present and valid, otherwise the chat opens without one.
                    if (messageID.isPresent() && messageID.get().isValid()) {
                        application.startActivity(ChatActivity_.intent(application)
                                .accountID(opponentID.toLong())
                                .messageID(messageID.get().toString())
                                .showKeyboard(true)
                                .get());
                    } else {
                        application.startActivity(ChatActivity_.intent(application)
                                .accountID(opponentID.toLong())
                                .showKeyboard(true)
                                .get());
                    }

                }

                @Override
                public void onFailure(Throwable t) {
                    // A failed contact lookup is ignored, so no activity starts and nothing is
                    // logged.
                    CodeStyle.noop();
                }
            }, WiperApplication.getInstance().getGuiTaskExecutor());
        }
    }

    @Override
    public void confirmRegistration(URI apiUri, String email, String pin) {
        log.debug("Confirming registration for email: {} with pin: ", email, pin);

        if (registrationConfirmReaction != null) {
            registrationConfirmReaction.confirmRegistration(apiUri, email, pin);
        }
    }

    /**
     * Parsing and dispatch happen in the owned handler; this method only forwards the string.
     */
    public void handleLink(String unisonLink) {
        this.wiperLinkHandler.handleLink(unisonLink);
    }

    public void handleWiperLink(WiperLink wiperLink) {
        this.wiperLinkHandler.handleWiperLink(wiperLink);
    }

    public void setRegistrationConfirmReaction(RegistrationConfirmReaction reaction) {
        this.registrationConfirmReaction = reaction;
    }

}
