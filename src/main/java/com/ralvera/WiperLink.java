package com.ralvera;

import com.google.common.base.Joiner;
import com.google.common.base.Function;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.io.BaseEncoding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperLink {
	private static final Logger LOG = LoggerFactory.getLogger(WiperLink.class);
	
	/**
	 * forward encodes the string's bytes as base64url text, and backward decodes such text into a
	 * String. The raw-typed overrides cast their arguments, so a non-String input throws
	 * ClassCastException.
	 */
	public static final Converter<String, String> ENCODER = new Converter() {
		
		protected String doBackward(String b) {
			return new String(BaseEncoding.base64Url().decode(b));
		}
		
		protected String doForward(String a) {
			return BaseEncoding.base64Url().encode(a.getBytes());
		}
		
		
		@Override
		public final Object backward(Object b) {
			return doBackward((String) b);
		}
		
		@Override
		public final Object forward(Object a) {
			return doForward((String) a);
		}
	};
	
	private static final Function<String, String> TEXT_DATA_ENCODER = new EncodeTextFunction();
	
	private final List<Segment> segments = new ArrayList<>();
	private final Map<String, Segment> segmentsByKey = Maps.newLinkedHashMap();
	
	private WiperLink() {
	}
	
	public static Uri buildSendToChatUri(Iterable<Uri> resourceUris, Optional<String> text) {
		// Each URI is percent-encoded with Uri.encode, which escapes '/', ':' and '+'. That keeps
		// a resource from breaking the section, key or join separators; the encoded URIs are then
		// joined with '+'.
		String resourceSection = "/resource_uri:" + Joiner.on("+").join(CollectionUtils.transform(resourceUris,
		                                                                  new Function<Uri, String>() {
			                                                                  public String apply(
					                                                                  Uri input) {
				                                                                  return Uri.encode(
						                                                                  input.toString());
			                                                                  }
		                                                                  }));
		return Uri.parse("wiper://send_to_chat" + resourceSection
		                 + text.transform(TEXT_DATA_ENCODER)
		                       .or(""));
	}
	
	public static WiperLink parse(String uri) {
		if (!StringUtils2.startsWith(uri, "wiper://")) return null;
		
		String bodyUri = uri.substring("wiper://".length());
		
		WiperLink output = new WiperLink();
		
		String[] sections = StringUtils2.split(bodyUri, '/');
		
		if (sections == null || sections.length == 0) return output;
		
		for (int idx = 0; idx < sections.length; idx++) {
			String section = sections[idx];
			String[] elements = StringUtils2.split(section, ':');
			String key = elements[0];
			
			// Only the first two ':'-separated elements are used, so anything after a second ':'
			// is dropped; a section without ':' gets an absent value.
			Optional<String> value = (elements.length > 1)
			                         ? Optional.of(elements[1])
			                         : Optional.<String>absent();
			
			Segment segment = new Segment(idx, key, value);
			// depth equals the list's current size here, so the add appends and list order matches
			// section order.
			output.segments.add(segment.depth, segment);
			// A repeated key replaces the earlier entry in the map while the list keeps both, so
			// key lookups see the last occurrence.
			output.segmentsByKey.put(segment.key, segment);
		}
		
		return output;
	}
	
	public static String openProfileLink() {
		return "wiper://open_profile";
	}
	
	public static String userLink(AccountId accountId) {
		return "wiper://user:" + accountId;
	}
	
	/**
	 * @param account User account ID.
	 * @param message Message ID.
	 *
	 * @return Profile URI with message anchor, link to user in chats if null message ID provided.
	 */
	public static String userMessageLink(AccountId account, FlakeId message) {
		return message == null
		       ? userLink(account)
		       : userLink(account) + "/msg:" + message.toString();
	}
	
	public static String roomLink(FlakeId roomId) {
		return "wiper://room:" + roomId;
	}
	
	public static Uri sendTextToChat(String sms) {
		String textSection = encodeTextData(sms);
		return Uri.parse("wiper://" + "send_to_chat" + textSection);
	}
	
	public static String openMusicPlayerLink() {
		return "wiper://open_music_player";
	}
	
	public static String confirmEmailLink() {
		return "wiper://open_confirm_email";
	}
	
	public static String peopleLink() {
		return "wiper://people";
	}
	
	/**
	 * Returns the prefix plus the base64url text; for example, "hi" becomes /text_data:aGk=.
	 */
	private static String encodeTextData(final String sms) {
		return "/text_data:" + ENCODER.forward(sms);
	}
	
	public final Segment getSegment(String key) {
		return segmentsByKey.get(key);
	}
	
	/**
	 * Absent both when the key is missing and when its section had no value.
	 */
	public final Optional<String> getSegmentValue(String key) {
		Segment segment = getSegment(key);
		return (segment == null) ? Optional.<String>absent() : segment.value;
	}
	
	/**
	 * Requires at least one section; on a link with none, ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	public final Segment firstSegment() {
		return segments.get(0);
	}
	
	/**
	 * Counts distinct keys, not sections, so a repeated key is counted once.
	 */
	public final int segmentCount() {
		return segmentsByKey.size();
	}
	
	public final boolean isEmailConfirmation() {
		if (segmentCount() < 4) return false;
		
		Segment segment = firstSegment();
		return StringUtils2.equals((CharSequence) segment.key, (CharSequence) "confirm") && !segment.value.isPresent();
	}
	
	@Override
	public String toString() {
		return getClass().getName() + " (" + segments.toString() + ")";
	}
	
	/**
	 * One parsed section: its position in the link, its key and its optional value.
	 */
	public static final class Segment {
		final int depth;
		final String key;
		final Optional<String> value;
		
		Segment(int depth, String key, Optional<String> value) {
			this.depth = depth;
			this.key = key;
			this.value = value;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof Segment)) return false;
			final Segment other = (Segment) o;
			
			if (this.depth != other.depth) return false;
			
			final Object this$key = this.key;
			final Object other$key = other.key;
			if (this$key == null ? other$key != null : !this$key.equals(other$key)) {
				return false;
			}
			
			final Object this$value = this.value;
			final Object other$value = other.value;
			if (this$value == null
			    ? other$value != null
			    : !this$value.equals(other$value)) {
				return false;
			}
			
			return true;
		}
		
		@Override
		public int hashCode() {
			// The hash is ((1*59 + depth)*59 + key)*59 + value, with 43 for a null key or value,
			// matching the fields equals compares.
			final int PRIME = 59;
			int result = 1;

			result = result * PRIME + this.depth;
			
			final Object $key = this.key;
			result = result * PRIME + ($key == null ? 43 : $key.hashCode());
			
			final Object $value = this.value;
			result = result * PRIME + ($value == null ? 43 : $value.hashCode());
			
			return result;
		}
		
		public String toString() {
			return "WiperLink.Segment(depth=" + this.depth + ", key=" + this.key + ", value="
			       + this.value + ")";
		}
	}
	
	/**
	 * Function form of encodeTextData, applied to the optional text in buildSendToChatUri so that
	 * absent text adds no section.
	 */
	static final class EncodeTextFunction implements Function<String, String> {
		@Override
		public final String apply(String input) {
			return encodeTextData(input);
		}
	}
	
}
