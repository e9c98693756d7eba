/*
 * Carries a list of transaction references as a wallet element in the jabber:info:unison
 * namespace. The factory copies its input into an immutable list. toXML writes each reference as
 * an empty transaction element with an id and an optional currency, and the provider reads them
 * back until it reaches the wallet end tag.
 */
package com.ralvera;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@EqualsAndHashCode
public final class WalletExtension implements ExtensionElement {

	public static final String ELEMENT_NAME = "wallet";
	public static final String NAMESPACE = "jabber:info:unison";

    @NonNull
	public final ImmutableList<TransactionInfo> transactions;

	private WalletExtension(@NonNull ImmutableList<TransactionInfo> transactions) {
		this.transactions = transactions;
	}

	public static WalletExtension of(Collection<TransactionInfo> transactions) {
		return new WalletExtension(ImmutableList.copyOf(transactions));
	}

	@Override
	public final String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public final String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public final CharSequence toXML() {
		XmlStringBuilder builder = new XmlStringBuilder();
		// prelude writes the element name and namespace; the next call closes the start tag so
		// transaction children can be added.
		builder.prelude(this);
		builder.rightAngleBracket();
		for(final TransactionInfo info : transactions) {
            if(info != null) {
                builder.halfOpenElement("transaction");
                builder.attribute("id", info.ID);
                builder.optAttribute("currency", info.currency);
                builder.closeEmptyElement();
            }
        }
		// Closes with the constant name, which matches the start tag that prelude opened.
		builder.closeElement(ELEMENT_NAME);
		return builder.toString();
	}

	public static final class WalletProvider extends ExtensionElementProvider {
		@Override
		public final org.jivesoftware.smack.packet.Element parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
			List<TransactionInfo> transactions = new ArrayList<>();

			boolean done = false;
			while (!done) {
				int event = parser.next();
				if(event == XmlPullParser.START_TAG) {
					if (parser.getName().equals("transaction")) {
						// A missing currency arrives as null. A missing id makes the
						// Lombok-checked TransactionInfo constructor throw NullPointerException,
						// which propagates out of parse and fails the whole wallet.
						TransactionInfo transaction = TransactionInfo.of(
								parser.getAttributeValue(null, "id"),
								parser.getAttributeValue(null, "currency")
						);
						transactions.add(transaction);
					}
				} else if(event == XmlPullParser.END_TAG) {
					// Transaction elements are empty, so their end tags are passed over and only
					// the wallet end tag ends the loop.
					if(parser.getName().equals(ELEMENT_NAME)) {
						done = true;
					}
				}
			}

			return of(transactions);
		}
	}
}
