/*
 * Does one-time global setup for Jingle calling: it initializes Smack, enables the Jingle service
 * on RtcJingleManager and registers a parser for the WebRTC session description element. The
 * compareAndSet lets only the first of any number of calls, from any thread, run the setup, and
 * every later call returns false at once.
 */
package com.ralvera.calls.callingService;

import com.ralvera.calls.rtc.jingle.RtcJingleManager;
import com.ralvera.calls.rtc.jingle.SessionDescriptionExtension;
import com.ralvera.core.connection.xmpp.smack.SmackInitializer;
import com.ralvera.utils.CodeStyle;

import java.util.concurrent.atomic.AtomicBoolean;

import net.java.sip.communicator.impl.protocol.jabber.extensions.DefaultPacketExtensionProvider;

import org.jivesoftware.smack.provider.ProviderManager;

public final class JingleInitializer {
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private JingleInitializer() {
        // Utility class can't be instantiated
        CodeStyle.stub();
    }

    /**
     * Initialize XMPP spec extensions
     * @return <code>true</code> if initialization initiated during this invocation
     */
    public static boolean initialize() {
        if(initialized.compareAndSet(false, true)) {
            // Initialize Smack
            SmackInitializer.initialize();
            RtcJingleManager.setJingleServiceEnabled();
            registerSDPExtensionProvider();
            return true;
        } else {
            return false;
        }
    }

    private static void registerSDPExtensionProvider() {
        final ProviderManager pm = ProviderManager.getInstance();
        // Stanza children named description in the xmpp:webrtc:description namespace are parsed
        // into SessionDescriptionExtension objects.
        pm.addExtensionProvider("description", "xmpp:webrtc:description",
                new DefaultPacketExtensionProvider<>(SessionDescriptionExtension.class));
    }
}
