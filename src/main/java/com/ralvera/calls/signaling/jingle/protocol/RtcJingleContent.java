/*
 * Models a Jingle content element that carries an enabled or disabled mode, with a Smack provider
 * that parses it from XML and a toXML method that writes it back. The provider reads the creator,
 * name and mode attributes, and toXML emits the same three, so a parsed element round-trips.
 */
package com.ralvera.calls.signaling.jingle.protocol;

import com.ralvera.StringUtils2;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.jingleold.packet.JingleContent;
import org.xmlpull.v1.XmlPullParser;

public final class RtcJingleContent extends JingleContent
{
	public final boolean enabled;



	public RtcJingleContent(String creator, String name, boolean enabled)
	{
		super(creator, name);
		this.enabled = enabled;
	}



	public static final class RtcJingleContentProvider extends ExtensionElementProvider
	{
		@Override
		public final Element parse(XmlPullParser parser, int initialDepth)
		{
			return parseContent(parser);
		}



		public static RtcJingleContent parseContent(XmlPullParser parser)
		{
			final String creator = parser.getAttributeValue("", "creator");
			final String name = parser.getAttributeValue("", "name");
			// Only the literal mode value enabled yields true; a missing attribute or any other
			// text gives false.
			final String mode = parser.getAttributeValue("", "mode");

			return new RtcJingleContent(
					creator,
					name,
					StringUtils2.equals(mode, "enabled")
			);
		}
	}



	public enum ContentName
	{
		audio,
		video,
		hold,
	}



	@Override
	public final String toXML()
	{
		final XmlStringBuilder b = new XmlStringBuilder();
		b.halfOpenElement(getElementName())
				.attribute("creator", getCreator())
				.attribute("name", getName())
				.attribute("mode", enabled ? "enabled" : "disabled")
				.closeEmptyElement();

		return b.toString();
	}
}
