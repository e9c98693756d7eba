/*
 * Sets up Smack's process-wide static state once, before any connection is built. It removes the
 * parsers for extensions and IQs the client does not use, forces certain Smack classes to load so
 * their static initializers run, registers the X-SIGNED-COOKIE SASL mechanism, adds providers for
 * the application's own elements, and names the debugger class in a system property. Every step
 * writes to static registries (ProviderManager, SASLAuthentication, XMPPConnectionRegistry), so
 * the effects apply to the whole JVM. Order matters: removals run before registrations, so the
 * xhtml-im "html" provider removed from the defaults is then registered again with
 * XhtmlExtensionProvider.
 */
package com.ralvera.core.connection.xmpp.smack;

import com.ralvera.core.connection.xmpp.smack.debugger.Slf4JSmackDebugger;
import com.ralvera.core.connection.xmpp.smack.extension.receipts.DeliveryReceipt;
import com.ralvera.core.connection.xmpp.smack.extension.receipts.ReadReceipt;
import com.ralvera.core.connection.xmpp.smack.extension.time.Time;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonAttachmentsInfo;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonCallRecord;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonPresenceInfo;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonSharingInfo;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonWhisper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.amp.provider.AMPExtensionProvider;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.xevent.provider.MessageEventProvider;
import org.jivesoftware.smackx.xhtmlim.XHTMLManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.ralvera.ChatHistoryExtension;
import com.ralvera.DelayExtensionProvider;
import com.ralvera.RequestReceipt;
import com.ralvera.XhtmlExtensionProvider;

public class SmackInitializer {
	private static final Logger log = LoggerFactory.getLogger(SmackInitializer.class);

	/**
	 * Chat-state elements are registered under this namespace, one element name per ChatState
	 * value.
	 */
	public static final String CHAT_STATES_NAMESPACE = "http://jabber.org/protocol/chatstates";

	/**
	 * Guard for initialize; compareAndSet lets only the first caller that flips it from false to
	 * true run the setup, and every later call skips it.
	 */
	private static final AtomicBoolean initialized = new AtomicBoolean(false);

	public static void initialize() {
		// The steps below run in this order; moving enableUnisonXmppFeatures before
		// disableUnusedFeatures would let the removal list delete the "html" provider registered
		// there.
		if (initialized.compareAndSet(false, true)) {
			disableUnusedFeatures();
			initStaticCode();
			registerCustomAuthMechanism();
			enableUnisonXmppFeatures();
            // Only the class's canonical name is stored here, as the value of the
            // smack.debuggerClass property.
            System.setProperty("smack.debuggerClass", Slf4JSmackDebugger.class.getCanonicalName());
		}
	}

	private static void initStaticCode() {
		final ClassLoader appClassLoader = SmackInitializer.class.getClassLoader();
		// The listener sits on the static registry, so it fires for each connection created after
		// this point, not for any that already exist.
		XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
			@Override
			public void connectionCreated(XMPPConnection connection) {
				// The returned manager is not kept; the call is made only so that a
				// ServiceDiscoveryManager exists for the new connection.
				ServiceDiscoveryManager.getInstanceFor(connection);
			}
		});

		for (String className : smackClassesWithStaticBlock()) {
			try {
				// Passing true forces static initialization, so each listed class's static blocks
				// run now, loaded through this class's loader.
				Class.forName(className, true, appClassLoader);
			} catch (ClassNotFoundException e) {
				// A missing class is logged and the loop continues with the remaining names.
				log.error("Could not init static class blocks", e);
			}
		}
	}

    /**
     * Registered once in Smack's static mechanism list, so every connection created later can
     * choose X-SIGNED-COOKIE.
     */
    private static void registerCustomAuthMechanism() {
        // The mechanism's priority puts it first in Smack's preference list.
        SASLAuthentication.registerSASLMechanism(new SASLXSignedCookieMechanism());
    }

	private static void enableUnisonXmppFeatures() {
		final ClassLoader appClassLoader = SmackInitializer.class.getClassLoader();

		//      <x xmlns="jabber:x:event/>
		ProviderManager.addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());

		// <composing xmlns="http://jabber.org/protocol/chatstates"/>
		// <active xmlns="http://jabber.org/protocol/chatstates"/>
		// <inactive xmlns="http://jabber.org/protocol/chatstates"/>
		// <paused xmlns="http://jabber.org/protocol/chatstates"/>
		// <gone xmlns="http://jabber.org/protocol/chatstates"/>
		ChatStateExtension.Provider chatStateProvider = new ChatStateExtension.Provider();
		// One shared provider instance is registered under every chat state's name; for example,
		// ChatState.composing maps to the element "composing" in CHAT_STATES_NAMESPACE.
		for (ChatState chatState : ChatState.values()) {
			ProviderManager.addExtensionProvider(chatState.toString(), CHAT_STATES_NAMESPACE, chatStateProvider);
		}

		//      <html xmlns="http://jabber.org/protocol/xhtml-im"/>
		ProviderManager.addExtensionProvider("html", "http://jabber.org/protocol/xhtml-im", new XhtmlExtensionProvider());

		//      <query xmlns="jabber:iq:last"/>
		ProviderManager.addIQProvider("query", "jabber:iq:last", new LastActivity.Provider());

		// A single instance serves both the urn:xmpp:delay "delay" element and the jabber:x:delay
		// "x" element, since providers are keyed by element name and namespace together.
		DelayExtensionProvider delayProvider = new DelayExtensionProvider();
		//      <delay xmns="urn:xmpp:delay"/>
		ProviderManager.addExtensionProvider("delay", "urn:xmpp:delay", delayProvider);
		//      <x stamp="20020910T23:08:05" xmlns="jabber:x:delay"/>
		ProviderManager.addExtensionProvider("x", "jabber:x:delay", delayProvider);

		//<amp xmlns="http://jabber.org/protocol/amp"/>
		ProviderManager.addExtensionProvider("amp", "http://jabber.org/protocol/amp", new AMPExtensionProvider());

		//      <request xmlns="urn:xmpp:receipts"/>
		ProviderManager.addExtensionProvider("request", "urn:xmpp:receipts", new RequestReceipt.RequestReceiptProvider());
		//      <received xmlns="urn:xmpp:receipts" id='yhvc7lb9' />
		ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
		//      <read xmlns="urn:xmpp:receipts" id='yhvc7lb9' />
		ProviderManager.addExtensionProvider("read", "urn:xmpp:receipts", new ReadReceipt.Provider());

		//<iq type='get' from='alice@wonderland.lit/pda' to='wonderland.lit' id='s2c1'><ping xmlns='urn:xmpp:ping'/></iq>
		ProviderManager.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());

		//      <attachments xmns="jabber:info:unison"/>
		ProviderManager.addExtensionProvider("attachments", "jabber:info:unison", new UnisonAttachmentsInfo.Provider());

		//      <tune xmns="jabber:info:unison"/>
		ProviderManager.addExtensionProvider("tune", "jabber:info:unison", new UnisonSharingInfo.Provider());

		//      <call xmns="jabber:info:unison"/>
		ProviderManager.addExtensionProvider("call", "jabber:info:unison", new UnisonCallRecord.Provider());

		//	<info xmns="jabber:info:unison" />
		ProviderManager.addExtensionProvider("info", "jabber:info:unison", new UnisonPresenceInfo.Provider());

		//	<whisper xmns="jabber:info:unison">
		ProviderManager.addExtensionProvider("whisper", "jabber:info:unison", new UnisonWhisper.Provider());

		//	<chat-history xmlns="jabber:info:unison">
		ProviderManager.addExtensionProvider(ChatHistoryExtension.ELEMENT, ChatHistoryExtension.NAMESPACE, new ChatHistoryExtension.Provider());

		//IQProvider
		//<iq type="get"><query xmlns="jabber:iq:time"/></iq>
		ProviderManager.addIQProvider("query","jabber:iq:time", new Time.Provider());

		//fix static init code
		try {
			// Loading PingManager with initialization runs its static code, just as initStaticCode
			// does for the classes in smackClassesWithStaticBlock.
			Class.forName(PingManager.class.getName(), true, appClassLoader);
		} catch (ClassNotFoundException e) {
			// A failure here goes to standard error rather than the logger and does not stop the
			// provider registrations already done above.
			System.err.println("Can't load class for org.jivesoftware.smackx.packet.Time");
		}
	}

	private static void disableUnusedFeatures() {
		// With manual mode, Smack neither accepts nor rejects incoming subscription requests on
		// its own; handling them is left to the application.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);

		disableUnusedExtensions();
		disableUnusedIQs();
	}

	/**
	 * Each pair holds an element name as key and a namespace as value, matching the two-part key
	 * under which ProviderManager stores IQ providers.
	 */
	private static void disableUnusedIQs() {
		final List<Pair<String, String>> unusedIQProviders = getUnusedIQProviders();
		for (Pair<String,String> unusedIQDetails : unusedIQProviders) {
			final String elementName = unusedIQDetails.getKey();
			final String namespace = unusedIQDetails.getValue();
			ProviderManager.removeIQProvider(elementName, namespace);
		}
	}

	/**
	 * Same loop as disableUnusedIQs, but against the extension-provider table, which is separate
	 * from the IQ table.
	 */
	private static void disableUnusedExtensions() {
		final List<Pair<String, String>> unusedExtensionProviders = getUnusedExtensionProviders();
		for (Pair<String,String> unusedExtensionDetails : unusedExtensionProviders) {
			final String elementName = unusedExtensionDetails.getKey();
			final String namespace = unusedExtensionDetails.getValue();
			ProviderManager.removeExtensionProvider(elementName, namespace);
		}
	}

	/**
	 * Element and namespace pairs for default extension providers to drop. Names such as "x",
	 * "items" or "received" appear several times because each pair is distinct only by its
	 * namespace; "received" under urn:xmpp:carbons:2 is removed while "received" under
	 * urn:xmpp:receipts is registered later.
	 */
	private static List<Pair<String, String>> getUnusedExtensionProviders() {
		return Arrays.asList(
				createPair("x","jabber:x:roster"),
				createPair("html","http://jabber.org/protocol/xhtml-im"),
				createPair("x","jabber:x:conference"),
				createPair("x","jabber:x:data"),
				createPair("x","http://jabber.org/protocol/muc#user"),

				createPair("offline","http://jabber.org/protocol/offline"),

				createPair("addresses","http://jabber.org/protocol/address"),
				createPair("data","http://jabber.org/protocol/ibb"),
				createPair("headers","http://jabber.org/protocol/shim"),
				createPair("header","http://jabber.org/protocol/shim"),

				createPair("create","http://jabber.org/protocol/pubsub"),
				createPair("items","http://jabber.org/protocol/pubsub"),
				createPair("item","http://jabber.org/protocol/pubsub"),
				createPair("subscriptions","http://jabber.org/protocol/pubsub"),
				createPair("subscription","http://jabber.org/protocol/pubsub"),
				createPair("affiliations","http://jabber.org/protocol/pubsub"),
				createPair("affiliation","http://jabber.org/protocol/pubsub"),
				createPair("options","http://jabber.org/protocol/pubsub"),

				createPair("configure","http://jabber.org/protocol/pubsub#owner"),
				createPair("default","http://jabber.org/protocol/pubsub#owner"),

				createPair("event","http://jabber.org/protocol/pubsub#event"),
				createPair("configuration","http://jabber.org/protocol/pubsub#event"),
				createPair("delete","http://jabber.org/protocol/pubsub#event"),
				createPair("options","http://jabber.org/protocol/pubsub#event"),
				createPair("items","http://jabber.org/protocol/pubsub#event"),
				createPair("item","http://jabber.org/protocol/pubsub#event"),
				createPair("retract","http://jabber.org/protocol/pubsub#event"),
				createPair("purge","http://jabber.org/protocol/pubsub#event"),

				createPair("nick","http://jabber.org/protocol/nick"),

				createPair("attention","urn:xmpp:attention:0"),

				createPair("forwarded","urn:xmpp:forward:0"),
				createPair("sent","urn:xmpp:carbons:2"),
				createPair("received","urn:xmpp:carbons:2"),
				createPair("c","http://jabber.org/protocol/caps")
		);
	}

	/**
	 * IQ providers to drop. The ibb "data" element also appears in the extension list because the
	 * two tables are separate and each holds its own entry.
	 */
	private static List<Pair<String, String>> getUnusedIQProviders() {
		return Arrays.asList(
				createPair("query", "jabber:iq:private"),
				createPair("query", "http://jabber.org/protocol/disco#items"),
				createPair("query", "http://jabber.org/protocol/disco#info"),
				createPair("query", "http://jabber.org/protocol/muc#admin"),
				createPair("query", "http://jabber.org/protocol/muc#owner"),
				createPair("query", "jabber:iq:version"),
				createPair("vCard", "vcard-temp"),
				createPair("offline", "http://jabber.org/protocol/offline"),
				createPair("query", "jabber:iq:search"),
				createPair("sharedgroup", "http://www.jivesoftware.org/protocol/sharedgroup"),
				createPair("si", "http://jabber.org/protocol/si"),
				createPair("query", "http://jabber.org/protocol/bytestreams"),
				createPair("open", "http://jabber.org/protocol/ibb"),
				createPair("data", "http://jabber.org/protocol/ibb"),
				createPair("close", "http://jabber.org/protocol/ibb"),
				createPair("query", "jabber:iq:privacy"),
				createPair("pubsub", "http://jabber.org/protocol/pubsub"),
				createPair("pubsub", "http://jabber.org/protocol/pubsub#owner")
		);
	}

	/**
	 * Class names whose static initializers initStaticCode forces to run; the list is fixed-size.
	 */
	private static List<String> smackClassesWithStaticBlock() {
		return Arrays.asList(PrivacyListManager.class.getName(),
                ReconnectionManager.class.getName(),
                XHTMLManager.class.getName(),
                LastActivityManager.class.getName());
    }

	/**
	 * Generic helper that lets the lists above build immutable pairs without spelling out type
	 * arguments.
	 */
	private static <T1, T2> Pair<T1, T2> createPair(T1 left, T2 right) {
		return ImmutablePair.of(left, right);
	}
}
