package com.ralvera.android.app.link;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.utils.CodeStyle;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WiperLink {
	public static final String UNISON_LINK_SCHEME = "wiper://";
	public static final char PATH_DELIMITER = '/';
	public static final char KEY_VALUE_DELIMITER = ':';

	public static final class Key {
		public static final String CONFIRM = "confirm";
		public static final String LOGIN = "login";
		public static final String OPEN_SHARING = "open_sharing";
		public static final String HOST = "host";
		public static final String MESSAGE = "msg";
		public static final String KEY = "key";
		public static final String USER = "user";
		public static final String PEOPLE = "people";

		private Key() {
			CodeStyle.stub();
		}
	}

	/**
	 * A value object whose equality and hash cover depth, key and value together, so the same key
	 * at two depths gives two unequal segments.
	 */
	public static final class Segment {
		private final int depth;
		private final String key;
		private final Optional<String> value;

		private Segment(int depth, String key, Optional<String> value) {
			super();
			this.depth = depth;
			this.key = key;
			this.value = value;
		}

		public static Segment of(int depth, String key, Optional<String> value) {
			return new Segment(depth, key, value);
		}

		public int getDepth() {
			return depth;
		}

		public String getKey() {
			return key;
		}

		public Optional<String> getValue() {
			return value;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getDepth();
			result = prime * result + (getKey() == null ? 0 : getKey().hashCode());
			result = prime * result + (getValue() == null ? 0 : getValue().hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof Segment)) {
				return false;
			} else {
				Segment other = (Segment) obj;

				if (getDepth() != other.getDepth()) {
					return false;
				} else if (!(getKey() == null ? other.getKey() == null : getKey().equals(other.getKey()))) {
					return false;
				} else if (!(getValue() == null ? other.getValue() == null : getValue().equals(other.getValue()))) {
					return false;
				} else {
					return true;
				}

			}
		}

		@Override
		public String toString() {
			return "WiperLink.Segment(depth=" + getDepth() + ", key=" + getKey() + ", value=" + getValue() + ")";
		}
	}

	/**
	 * add inserts at the segment's own depth, so segments must arrive with a depth no greater than
	 * the current size; parsePath does this by adding depths 0, 1, 2 in order. A larger depth
	 * makes ArrayList.add throw IndexOutOfBoundsException.
	 */
	private final List<Segment> segments = Lists.newArrayList();
	/**
	 * A later segment with the same key replaces the earlier entry. getSegment(String) therefore
	 * returns the last occurrence, and segmentCount counts distinct keys, not segments: "a/b/a"
	 * gives three list entries but a count of 2.
	 */
	private final Map<String, Segment> keyMap = Maps.newHashMap();

	private WiperLink() {
		super();
		CodeStyle.noop();
	}

	/**
	 * Any string without the scheme prefix returns null, including a null argument, because
	 * StringUtils.startsWith treats null as not matching.
	 */
	public static WiperLink parse(String unisonLink) {
		if (StringUtils.startsWith(unisonLink, UNISON_LINK_SCHEME)) {
			return parsePath(unisonLink.substring(UNISON_LINK_SCHEME.length()));
		} else {
			return null;
		}
	}

	public static String peopleLink() {
		return UNISON_LINK_SCHEME + Key.PEOPLE;
	}

	public static String userLink(AccountId userID) {
		return UNISON_LINK_SCHEME + Key.USER + ':' + userID;
	}

	/**
	 * With a null message ID this is exactly userLink. Otherwise it appends "/msg:" and the ID to
	 * the user link.
	 */
	public static String messageLink(AccountId opponentID, FlakeId messageID) {
		return (messageID == null) ? userLink(opponentID) : userLink(opponentID) + PATH_DELIMITER + Key.MESSAGE + ':'
				+ messageID;
	}

	private static WiperLink parsePath(String unisonLinkWithoutScheme) {
		String[] pathSegments = StringUtils.split(unisonLinkWithoutScheme, PATH_DELIMITER);
		if (pathSegments == null || pathSegments.length == 0) {
			return new WiperLink();
		} else {
			WiperLink path = new WiperLink();

			for (int i = 0; i < pathSegments.length; i++) {
				// Adjacent ':' characters are merged by split, and only the first two tokens are
				// used. So "key:a:b" gets the value "a", and the rest is dropped.
				String[] keyValue = StringUtils.split(pathSegments[i], KEY_VALUE_DELIMITER);
				String key = keyValue[0];
				if (keyValue.length > 1) {
					path.add(Segment.of(i, key, Optional.of(keyValue[1])));
				} else {
					path.add(Segment.of(i, key, Optional.<String> absent()));
				}
			}

			return path;
		}
	}

	public void add(Segment segment) {
		segments.add(segment.getDepth(), segment);
		keyMap.put(segment.getKey(), segment);
	}

	public Segment getSegment(int depth) {
		return segments.get(depth);
	}

	public Segment getSegment(String key) {
		return keyMap.get(key);
	}

	public int segmentCount() {
		return keyMap.size();
	}

	public boolean isConfirmLink() {
		if (segmentCount() >= 4) {
			Segment firstSegment = getSegment(0);
			if (StringUtils.equals(firstSegment.getKey(), WiperLink.Key.CONFIRM)
					&& !firstSegment.getValue().isPresent()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return this.getClass().getName() + " (" + segments.toString() + ")";
	}
}
