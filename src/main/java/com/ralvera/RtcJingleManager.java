/*
 * Receives Jingle IQs on one XMPP connection and tracks the Jingle sessions created on it.
 * Incoming jingle set requests are answered at once and published to observers through one shared
 * IncomingPackageNotifier. The session listener publishes through that same object when a session
 * closes normally. Sessions are created here for either direction, kept in a concurrent set, and
 * removed by the listener on close, error, decline or redirect.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import lombok.Data;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.jingleold.JingleSession;
import org.jivesoftware.smackx.jingleold.listeners.JingleSessionListener;
import org.jivesoftware.smackx.jingleold.media.PayloadType;
import org.jivesoftware.smackx.jingleold.nat.TransportCandidate;
import org.jivesoftware.smackx.jingleold.packet.Jingle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtcJingleManager implements Observable<RtcJingleManager.IncomingPackageNotifier> {

    public static final Logger logger = LoggerFactory.getLogger(RtcJingleManager.class);
    
    private final SessionListener sessionListener = new SessionListener();
    /**
     * One instance is reused for every event and is cleared and refilled each time, so it only
     * describes the latest incoming request or session close.
     */
    private final IncomingPackageNotifier state = new IncomingPackageNotifier();
    /**
     * Copy-on-write, so findSession iterates a snapshot while listener callbacks remove sessions
     * without a ConcurrentModificationException.
     */
    private final Set<WebRtcJingleSession> sessions = new CopyOnWriteArraySet<>();
    private final ObservableValue<IncomingPackageNotifier> observers;
    public final XMPPConnection connection;

    
    /**
     * Called once through ProviderRegistrar; the creation listener advertises the Jingle feature
     * on every XMPP connection created afterwards, not on ones that already exist.
     */
    public static void registerProviders() {
        ProviderManager.addIQProvider("jingle",
                Jingle.NAMESPACE, new JingleIqProvider());
        
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                advertiseJingle(connection);
            }
        });
    }
    
    public RtcJingleManager(XMPPConnection connection) {
        this.observers = ObservableValue.of(state);
        this.connection = connection;
        
        // Handles only set IQs with element jingle in Jingle.NAMESPACE; sync mode makes Smack run
        // them one at a time.
        connection.registerIQRequestHandler(new AbstractIqRequestHandler("jingle",
                Jingle.NAMESPACE, IQ.Type.set, IQRequestHandler.Mode.sync) {
            @Override
            public IQ handleIQRequest(IQ iq) {
                try {
                    // A stanza not parsed as a JingleIq fails this cast and is answered with a
                    // service_unavailable error from the catch below.
                    final JingleIq jingleIq = (JingleIq) iq;
                    // Clearing first resets sessionCleaned, so observers see only the new request.
                    state.clear();
                    state.setJingleIQ(jingleIq);
                    notifyObservers();
                    
                    return IQ.createResultIQ(iq);
                }
                catch (Exception e) {
                    logger.error("failed create packet listener, ", e);
                    return IQ.createErrorResponse(iq, XMPPError.from(XMPPError.Condition.service_unavailable, null));
                }
            }
        });
    }

    public static synchronized void advertiseJingle(final XMPPConnection connection) {
        final ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
        // The check keeps a repeated call from adding the feature twice, and synchronized keeps
        // the check and the add together.
        if (!sdm.includesFeature("urn:xmpp:jingle:1")) {
            sdm.addFeature("urn:xmpp:jingle:1");
        }
    }
    
    /**
     * Removes each finished session from the set and detaches itself from it; only a normal close
     * also notifies observers, with sessionCleaned set and no IQ.
     */
    final class SessionListener implements JingleSessionListener {

        @Override
        public void sessionClosed(String reason, JingleSession session) {
            logger.info("sessionClosed. Session: {}, Reason: {};", session.getSid(), reason);
            session.removeListener(sessionListener);
            sessions.remove(session);
            state.clear();
            state.setSessionCleaned(true);
            notifyObservers();
        }

        @Override
        public void sessionClosedOnError(XMPPException exception,
                JingleSession session) {
            session.removeListener(sessionListener);
            sessions.remove(session);
        }

        @Override
        public void sessionDeclined(String reason, JingleSession session) {
            // The listener is detached before close, and this path sets no state and notifies no
            // observer.
            logger.info("sessionDeclined. Reason: {}", reason);
            session.removeListener(sessionListener);
            sessions.remove(session);
            session.close();
        }

        @Override
        public void sessionEstablished(PayloadType pt,
                TransportCandidate local, TransportCandidate remote,
                JingleSession session) {
            logger.info("Session Established candidate1: {}, candidate2: {}", local, remote);
        }

        @Override
        public void sessionMediaReceived(JingleSession session, String name) {
        }

        @Override
        public void sessionRedirected(String alternative, JingleSession session) {
            session.removeListener(sessionListener);
            sessions.remove(session);
        }

    }

    /**
     * Builds the responding side of an incoming request: the sender becomes the initiator, this
     * connection's user becomes the responder, and sid and cid come from the IQ. A null request
     * yields null.
     */
    public WebRtcJingleSession createSession(UnsentMessageListener utl, JingleIq jingle) {
        if (jingle == null) {
            logger.error("Received request cannot be null");
            return null;
        }
        
        WebRtcJingleSession session = new WebRtcJingleSession(connection, utl, 
                jingle.getFrom(),  
                connection.getUser(), 
                jingle.getSid(), jingle.cid);
        addSession(session);
        
        return session;
    }

    /**
     * An outgoing session: this connection's user is the initiator and the given JID the responder.
     */
    public WebRtcJingleSession createSession(UnsentMessageListener utl, String cid, String jid) {
        WebRtcJingleSession session = new WebRtcJingleSession(connection, utl, connection.getUser(), jid, null, cid);
        addSession(session);
        return session;
    }

    public WebRtcJingleSession findSession(final String who) {
        // Returns the first match in insertion order and compares whole JID strings exactly, so a
        // bare JID does not match a session stored with a full one; returns null when nothing
        // matches.
        for (WebRtcJingleSession session : sessions) {
            if (session.getInitiator().equals(who) || session.getResponder().equals(who)) {
                return session;
            }
        }
        return null;
    }
    
    public void addSession(final WebRtcJingleSession session) {
        sessions.add(session);
        // Attaching the listener here is what lets close and error events remove the session from
        // the set again.
        session.addListener(sessionListener);
    }

    @Override
    public boolean addObserver(Observer<? super IncomingPackageNotifier> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super IncomingPackageNotifier> observer) {
        return observers.removeObserver(observer);
    }
    
    @Data
    public static final class IncomingPackageNotifier {
        
        public JingleIq jingleIQ;
        boolean sessionCleaned;
        
        /**
         * Resets both fields, so each event carries either an incoming IQ or the session-closed
         * flag, never leftovers from the previous event.
         */
        public void clear() {
            jingleIQ = null;
            sessionCleaned = false;
        }
        
    }
    
}
