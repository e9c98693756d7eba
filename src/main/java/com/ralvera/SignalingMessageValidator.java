/*
 * Judges whether a signaling message is still fresh, measured in server time. currentTime converts
 * the local clock through ServerClock. isFresh accepts messages created less than 60 seconds
 * before that time, and validityFilter exposes isFresh as a predicate. The class also makes random
 * ids.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.ralvera.core.protocol.sapog.SignalingMessage;

import java.beans.ConstructorProperties;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.annotation.Nonnull;

public class SignalingMessageValidator {
    public final Predicate<SignalingMessage> validityFilter = new Predicate<SignalingMessage>() {
        @Override public final boolean apply(@Nonnull SignalingMessage message) {
            return isFresh(message);
        }
    };

    private final ServerClock serverTimeSupplier;

    @ConstructorProperties("serverTimeSupplier")
    public SignalingMessageValidator(ServerClock serverTimeSupplier) {
        this.serverTimeSupplier = serverTimeSupplier;
    }

    public static String generateRandomId() {
        // Takes 64 random bits and prints them in base 32, so the id is at most 13 characters long
        // and has no leading zeros.
        return new BigInteger(64, new SecureRandom()).toString(32);
    }

     public final Timestamp currentTime() {
        return Timestamp.ofMillis(this.serverTimeSupplier.toServerTime(Timestamp.now().millis));
    }

    public final boolean isFresh(SignalingMessage message) {
        // Strictly under 60000 ms. With a current time of 100000, a message created at 40001 is
        // fresh and one created at 40000 is not. A creation time ahead of the server clock gives a
        // negative age and counts as fresh.
        return currentTime().millis - message.getCreated().millis < 60000L;
    }
}
