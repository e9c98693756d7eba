/*
 * Static helpers for Advanced Message Processing on Smack connections. Loading the class registers
 * a listener so that each connection created afterwards advertises the AMP feature through service
 * discovery. The other methods toggle that feature, ask the server about AMP actions and
 * conditions by querying derived feature names, and read the AMP extension from a message.
 */
package com.ralvera.core.connection.xmpp.smack.extension.amp;

import com.ralvera.utils.CodeStyle;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.amp.packet.AMPExtension;

public final class AMPManager {

    private AMPManager() {
        CodeStyle.stub();
    }

    static {
        // Only connections created after this class is initialized get the feature; earlier ones
        // need setServiceEnabled.
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                AMPManager.setServiceEnabled(connection, true);
            }
        });
    }

    public static void setServiceEnabled(XMPPConnection connection, boolean enabled) {
        // The feature is added or removed only when the current state differs, so repeated calls
        // with the same value change nothing.
        if (isServiceEnabled(connection) != enabled) {
            if (enabled) {
                ServiceDiscoveryManager sdm = ServiceDiscoveryManager
                        .getInstanceFor(connection);

                sdm.addFeature("http://jabber.org/protocol/amp");
            } else {
                ServiceDiscoveryManager sdm = ServiceDiscoveryManager
                        .getInstanceFor(connection);

                sdm.removeFeature("http://jabber.org/protocol/amp");
            }
        }
    }

    public static boolean isServiceEnabled(XMPPConnection connection) {
        return ServiceDiscoveryManager.getInstanceFor(connection).includesFeature("http://jabber.org/protocol/amp");
    }

    private static boolean isFeatureSupportedByServer(XMPPConnection connection, String featureName) {
        try {
            // Any failure, such as no response or a lost connection, is reported as unsupported
            // rather than thrown.
            return ServiceDiscoveryManager.getInstanceFor(connection).serverSupportsFeature(featureName);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // If the failure was an interruption, the interrupt flag is set again so that
                // callers further up still see it.
                Thread.currentThread().interrupt();
            }
            return false;
        }
    }

    public static boolean isActionSupported(final XMPPConnection connection, final AMPExtension.Action action) {
        // The feature name is the AMP namespace plus a query part, so an action whose toString is
        // "drop" gives the namespace followed by ?action=drop.
        String namespace = "http://jabber.org/protocol/amp?action=" + action.toString();

        return isFeatureSupportedByServer(connection, namespace);
    }

    public static boolean isConditionSupported(final XMPPConnection connection, final String conditionName) {
        // For example, the condition name expire-at gives the namespace followed by
        // ?condition=expire-at.
        String namespace = "http://jabber.org/protocol/amp?condition=" + conditionName;

        return isFeatureSupportedByServer(connection, namespace);
    }

    public static boolean hasAmp(Message message) {
        // Looks up the amp element in the AMP namespace, and an extension of another class under
        // that name counts as absent.
        return ( message.getExtension("amp", "http://jabber.org/protocol/amp") instanceof AMPExtension );
    }

    public static AMPExtension getAmp(Message message) {
        ExtensionElement extension = message.getExtension("amp", "http://jabber.org/protocol/amp");

        // Returns null when the message has no AMPExtension under that element and namespace.
        return (extension instanceof AMPExtension) ? ((AMPExtension)extension) : null;
    }
}
