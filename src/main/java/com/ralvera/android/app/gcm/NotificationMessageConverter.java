/*
 * Builds a TChatMessage from a GCM notification for the current account. Only the WhisperMessage
 * and WhisperMessageFull types are filled in. Any other type returns an empty TChatMessage rather
 * than null, and myAccount is then never used. Static-only utility with a private constructor.
 */
package com.ralvera.android.app.gcm;

import android.os.Bundle;

import com.google.common.collect.Sets;
import com.ralvera.android.app.gcm.parser.PayloadArgument;
import com.ralvera.client.account.MyAccount;
import com.ralvera.core.struct.TChatMessage;
import com.ralvera.Timestamp;
import com.ralvera.utils.CodeStyle;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NotificationMessageConverter {

    private static final Logger log = LoggerFactory.getLogger(NotificationMessageConverter.class);

    private static final Set<GCMNotification.Type> acceptableTypes = Sets.newHashSet(
            GCMNotification.Type.WhisperMessage,
            GCMNotification.Type.WhisperMessageFull
    );


    private NotificationMessageConverter() {
        CodeStyle.noop();
    }


    public static TChatMessage makeFromNotification(GCMNotification notification, MyAccount myAccount) {
        // A null notification throws NullPointerException here, before any other work.
        Validate.notNull(notification);

        TChatMessage chatMessage = new TChatMessage();

        if (acceptableTypes.contains(notification.getType())) {
            chatMessage.setID(notification.getChatHistoryID());
            chatMessage.setFrom(notification.getSenderID());
            chatMessage.setTo(myAccount.getID());

            chatMessage.setStatus(TChatMessage.Status.received);
            chatMessage.setWhisper(true);

            // The text comes from the second payload argument (index 1), so an accepted
            // notification needs at least two payload arguments.
            chatMessage.setText(((PayloadArgument) notification.payloadArguments.get(1)).toString());
            chatMessage.setAttachments(Collections.emptyList());
            chatMessage.setTunes(Collections.emptyList());

            // Only the Full variant reads the extras "j" (XMPP ID) and "d" (creation time). A
            // plain WhisperMessage leaves both unset on the message.
            if (notification.getType() == GCMNotification.Type.WhisperMessageFull) {
                Bundle extras = notification.getExtras();

                chatMessage.setXmppID(extras.getString("j"));

                String dateTime = extras.getString("d");
                chatMessage.setCreated(Timestamp.fromString(dateTime));
            }

            log.info("notification {} converted to chat message {}", notification.getMessage(), chatMessage.getText());
        }

        return chatMessage;
    }
}
