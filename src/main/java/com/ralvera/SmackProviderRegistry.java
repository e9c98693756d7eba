/*
 * Sets Smack's process-wide configuration. It turns off automatic reconnection, keeps some Smack
 * classes from loading, and drops a set of built-in extension and IQ providers. It then forces
 * static setup of several managers, registers the X-SIGNED-COOKIE mechanism, installs the
 * project's own providers and names an SLF4J debugger. Everything lands in static Smack
 * registries, so it affects every connection in the JVM. The removals must run before the
 * additions because some pairs, such as html in the XHTML-IM namespace and received in
 * urn:xmpp:receipts, are removed and then registered again with other providers.
 */
package com.ralvera;

import com.google.common.collect.ImmutableSet;
import com.ralvera.core.connection.xmpp.smack.debugger.Slf4JSmackDebugger;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonPresenceInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.geoloc.packet.GeoLocation;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.xevent.provider.MessageEventProvider;
import org.jivesoftware.smackx.xhtmlim.XHTMLManager;
import org.jivesoftware.smackx.xroster.RosterExchangeManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmackProviderRegistry {
    private static final Logger log = LoggerFactory.getLogger(SmackProviderRegistry.class);
    /**
     * Guards registerProviders so that its body runs at most once per loaded copy of this class.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static void registerProviders() {
        // compareAndSet lets exactly one caller through; any later or concurrent caller returns at
        // once, without waiting for the first to finish.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        // Connections created afterwards get no automatic reconnection from Smack by default,
        // which is why XmppConnectionSession's listener throws if reconnectingIn is ever called.
        ReconnectionManager.setEnabledPerDefault(false);

        // Smack leaves these classes out of the classes it loads during its own initialization.
        ImmutableSet<Class<?>> disabledClasses = ImmutableSet.of(
                DeliveryReceiptManager.class, Roster.class, PubSubManager.class, RosterExchangeManager.class
        );
        for (Class<?> clazz : disabledClasses) {
            SmackConfiguration.addDisabledSmackClass(clazz);
        }

        // Element name and namespace pairs whose default providers are removed, so Smack falls
        // back to its generic element parsing for them unless a pair is registered again below.
        // Names such as items and options appear under both the pubsub and pubsub#event
        // namespaces, and each pair is removed separately.
        List<Pair<String, String>> removedExtensionProviders = Arrays.asList(
                ImmutablePair.of("x", "jabber:x:roster"),
                ImmutablePair.of("html", "http://jabber.org/protocol/xhtml-im"),
                ImmutablePair.of("offline", "http://jabber.org/protocol/offline"),
                ImmutablePair.of("addresses", "http://jabber.org/protocol/address"),
                ImmutablePair.of("data", "http://jabber.org/protocol/ibb"),
                ImmutablePair.of("headers", "http://jabber.org/protocol/shim"),
                ImmutablePair.of("header", "http://jabber.org/protocol/shim"),
                ImmutablePair.of("create", "http://jabber.org/protocol/pubsub"),
                ImmutablePair.of("items", "http://jabber.org/protocol/pubsub"),
                ImmutablePair.of("item", "http://jabber.org/protocol/pubsub"),
                ImmutablePair.of("subscriptions", "http://jabber.org/protocol/pubsub"),
                ImmutablePair.of("subscription", "http://jabber.org/protocol/pubsub"),
                ImmutablePair.of("affiliations", "http://jabber.org/protocol/pubsub"),
                ImmutablePair.of("affiliation", "http://jabber.org/protocol/pubsub"),
                ImmutablePair.of("options", "http://jabber.org/protocol/pubsub"),
                ImmutablePair.of("configure", "http://jabber.org/protocol/pubsub#owner"),
                ImmutablePair.of("default", "http://jabber.org/protocol/pubsub#owner"),
                ImmutablePair.of("event", "http://jabber.org/protocol/pubsub#event"),
                ImmutablePair.of("configuration", "http://jabber.org/protocol/pubsub#event"),
                ImmutablePair.of("delete", "http://jabber.org/protocol/pubsub#event"),
                ImmutablePair.of("options", "http://jabber.org/protocol/pubsub#event"),
                ImmutablePair.of("items", "http://jabber.org/protocol/pubsub#event"),
                ImmutablePair.of("item", "http://jabber.org/protocol/pubsub#event"),
                ImmutablePair.of("retract", "http://jabber.org/protocol/pubsub#event"),
                ImmutablePair.of("purge", "http://jabber.org/protocol/pubsub#event"),
                ImmutablePair.of("nick", "http://jabber.org/protocol/nick"),
                ImmutablePair.of("attention", "urn:xmpp:attention:0"),
                ImmutablePair.of("forwarded", "urn:xmpp:forward:0"),
                ImmutablePair.of("sent", "urn:xmpp:carbons:2"),
                ImmutablePair.of("received", "urn:xmpp:carbons:2"),
                ImmutablePair.of("received", "urn:xmpp:receipts")
        );
        for (Pair<String, String> event : removedExtensionProviders) {
            ProviderManager.removeExtensionProvider(event.getKey(), event.getValue());
        }

        // IQs carrying these child elements are then left without a dedicated IQ provider.
        List<Pair<String, String>> removedIqProviders = Arrays.asList(
                ImmutablePair.of("query", "jabber:iq:private"),
                ImmutablePair.of("query", "jabber:iq:version"),
                ImmutablePair.of("vCard", "vcard-temp"),
                ImmutablePair.of("offline", "http://jabber.org/protocol/offline"),
                ImmutablePair.of("query", "jabber:iq:search"),
                ImmutablePair.of("sharedgroup", "http://www.jivesoftware.org/protocol/sharedgroup"),
                ImmutablePair.of("si", "http://jabber.org/protocol/si"),
                ImmutablePair.of("query", "http://jabber.org/protocol/bytestreams"),
                ImmutablePair.of("open", "http://jabber.org/protocol/ibb"),
                ImmutablePair.of("data", "http://jabber.org/protocol/ibb"),
                ImmutablePair.of("close", "http://jabber.org/protocol/ibb"),
                ImmutablePair.of("query", "jabber:iq:privacy"),
                ImmutablePair.of("pubsub", "http://jabber.org/protocol/pubsub"),
                ImmutablePair.of("pubsub", "http://jabber.org/protocol/pubsub#owner")
        );
        for (Pair<String, String> feature : removedIqProviders) {
            ProviderManager.removeIQProvider(feature.getKey(), feature.getValue());
        }

        // Class.forName with initialize set to true runs each manager's static initializer, where
        // Smack managers hook themselves onto newly created connections.
        ClassLoader cl = SmackProviderRegistry.class.getClassLoader();
        for (String className : Arrays.asList(
                ServiceDiscoveryManager.class.getName(),
                PrivacyListManager.class.getName(),
                ReconnectionManager.class.getName(),
                XHTMLManager.class.getName(),
                LastActivityManager.class.getName())
                ) {

            try {
                Class.forName(className, true, cl);
            } catch (ClassNotFoundException e) {
                // A missing class is only logged, and the loop goes on with the remaining names.
                log.error("Could not init static class blocks", e);
            }
        }

        // Adds X-SIGNED-COOKIE to Smack's global set of SASL mechanisms that can be chosen at
        // login.
        SASLAuthentication.registerSASLMechanism(new SignedCookieSaslMechanism());

        ProviderManager.addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());

        // Chat State
        ChatStateExtension.Provider chatProv = new ChatStateExtension.Provider();
        for (ChatState state : ChatState.values()) {
            // One shared provider is registered per chat state name, for example composing and
            // paused, all in the chatstates namespace.
            ProviderManager.addExtensionProvider(state.toString(), "http://jabber.org/protocol/chatstates", chatProv);
        }
        // HTML Messages
        ProviderManager.addExtensionProvider("html", "http://jabber.org/protocol/xhtml-im", new XhtmlExtensionProvider());

        // Activity query response
        ProviderManager.addIQProvider("query", "jabber:iq:last", new LastActivity.Provider());

        // One delay provider instance serves both the urn:xmpp:delay element and the legacy
        // jabber:x:delay form.
        DelayExtensionProvider delayProvider = new DelayExtensionProvider();
        ProviderManager.addExtensionProvider("delay", "urn:xmpp:delay", delayProvider);
        ProviderManager.addExtensionProvider("x", "jabber:x:delay", delayProvider);

        ProviderManager.addExtensionProvider("amp", "http://jabber.org/protocol/amp", new org.jivesoftware.smackx.amp.provider.AMPExtensionProvider());
        // The request, received and read elements all sit in urn:xmpp:receipts; received was
        // removed above and is registered here with the project's own provider.
        ProviderManager.addExtensionProvider("request", "urn:xmpp:receipts", new RequestReceipt.RequestReceiptProvider());

        ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts", new ReceivedReceipt.ReceivedReceiptProvider());
        ProviderManager.addExtensionProvider("read", "urn:xmpp:receipts", new ReadReceipt.ReadReceiptProvider());
        // Project extensions in the jabber:info:unison namespace are told apart only by element
        // name: attachments, tune, call, info, whisper and wallet.
        ProviderManager.addExtensionProvider("attachments", "jabber:info:unison", new AttachmentsExtension.AttachmentsProvider());
        ProviderManager.addExtensionProvider("tune", "jabber:info:unison", new TuneExtension.TuneProvider());
        ProviderManager.addExtensionProvider("call", "jabber:info:unison", new UnisonCallRecord.UnisonCallRecordProvider());
        ProviderManager.addExtensionProvider("info", "jabber:info:unison", new UnisonPresenceInfo.Provider());
        ProviderManager.addExtensionProvider("whisper", "jabber:info:unison", new WhisperExtension.WhisperExtensionProvider());
        // StanzaDispatcher reads the chat history id from messages through
        // ChatHistoryExtension.getChatHistoryId, which depends on this provider.
        ProviderManager.addExtensionProvider(ChatHistoryExtension.ELEMENT, ChatHistoryExtension.NAMESPACE, new ChatHistoryExtension.Provider());
        ProviderManager.addExtensionProvider(GeoLocation.ELEMENT, GeoLocation.NAMESPACE, new GeoLocation.Provider());
        // call is registered twice under different namespaces: here as an IQ in urn:xmpp:call:1,
        // and above as a message extension in jabber:info:unison.
        ProviderManager.addIQProvider("call", "urn:xmpp:call:1", new UnisonCallInfoIQ.UnisonCallInfoIQProvider());
        ProviderManager.addExtensionProvider("wallet", "jabber:info:unison", new WalletExtension.WalletProvider());
        ProviderManager.addIQProvider("query", "jabber:iq:time", new TimeIqProvider());

        // Smack reads this system property to choose its debugger class when debugging is on; it
        // is set last, after all providers are in place.
        System.setProperty("smack.debuggerClass", Slf4JSmackDebugger.class.getName());
    }
}
