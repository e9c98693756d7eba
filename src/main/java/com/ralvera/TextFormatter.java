/*
 * Turns plain text into markup. linkify copies the words from StringUtils2.split, rewrites each
 * through LinkifyFunction and joins them with single spaces. A word that parses as a URL becomes
 * an anchor whose href is the URI's ASCII form and whose text is the escaped word. Any other word
 * is only XML-escaped.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.util.StringUtils;
import com.google.common.base.Function;

public final class TextFormatter {

	private static final LinkifyFunction linkifier = new LinkifyFunction();

	public static String linkify(String text) {
		ImmutableList<String> words = ImmutableList.copyOf(StringUtils2.split(text));
		return StringUtils2.join(CollectionUtils.transform(words, linkifier), ' ');
	}

	public static CharSequence escapeXml(String text) {
		return StringUtils.escapeForXML(text);
	}

	private static final class LinkifyFunction implements Function<String, String> {
		@Override
		public String apply(@Nonnull String word) {
			String result = word;

			// Empty words pass through unchanged. Other words are escaped or linked first and only
			// then have newlines turned into <br/>, so the inserted tags are not escaped
			// themselves.
			if (!StringUtils2.isEmpty(word)) {
				CharSequence replacement = null;
				Optional<CharSequence> linkified = linkify(word);
				if (linkified.isPresent())
					replacement = linkified.get();

				if (replacement == null)
					replacement = escapeXml(word);

				result = StringUtils2.replace(replacement.toString(), "\n", "<br/>");
			}

			return result;
		}

		private static Optional<CharSequence> linkify(String word) {
			Optional<CharSequence> result;

			try {
				// A word with no recognised protocol, such as plain "hello", makes new URL throw
				// MalformedURLException, and the method returns absent.
				URL parsed = new URL(word);
				StringBuilder linkified = new StringBuilder();
				linkified.append("<a href=\"");
				linkified.append(parsed.toURI().toASCIIString());
				linkified.append("\">");
				linkified.append(escapeXml(word));
				linkified.append("</a>");

				result = Optional.<CharSequence> of(linkified.toString());

			} catch (MalformedURLException | URISyntaxException e) {
				result = Optional.absent();
			}

			return result;
		}		
	}
}
