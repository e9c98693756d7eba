/*
 * Builds a letter avatar from a name: up to two uppercase initials drawn in white over a color
 * from a resource palette. The color comes from summing the normalized name's characters and
 * indexing the palette with that sum, so equal names get equal colors. Each palette is read from
 * resources once and then kept in a static map.
 */
package com.ralvera;

import android.content.res.Resources;

import com.google.common.collect.Maps;
import com.ralvera.android.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AvatarDrawable extends LetterDrawable {

	protected AvatarDrawable(Resources res, String name) {
		super(getInitials(name).toUpperCase(Locale.US), getAvatarColor(res, name));
	}

	// boxed color lists, cached per color array resource
	private static final Map<Integer, List<Integer>> AVATAR_COLORS = Maps.newHashMap();

	public static int getAvatarColor(Resources res, String name) {
		final int colorArray = R.array.avatar_colors;
		return getAvatarColorFromArray(res, name, colorArray);
	}

	public static int getAvatarColorFromArray(Resources res, String name, int colorArray) {
		List<Integer> colors = AVATAR_COLORS.get(colorArray);
		if (colors == null) {
			int[] items = res.getIntArray(colorArray);
			colors = Arrays.asList(ArrayUtils2.box(items));
			AVATAR_COLORS.put(colorArray, colors);
		}
		// e.g. a normalized "ab" sums to 97 + 98 = 195, which with an 8-color palette picks index
		// 195 % 8 = 3.
		long charSum = 0L;
		for (char c : StringUtils2.normalize(name).toCharArray()) {
			charSum += c;
		}
		return colors.get((int) charSum % colors.size());
	}

	private static String getInitials(String name) {
		String initials;
		String[] split = StringUtils2.split(name, " ");
		// A null or empty split gives no initials.
		if (split == null || split.length == 0) {
			initials = "";
		}
		else if (split.length == 1) {
			// One word: its first letter or digit, so "#42" gives "4"; '\0' marks that none was
			// found, which gives "".
			char initial = '\0';
			String str = split[0];
			for (int i = 0; i < str.length(); ++i) {
				char c = str.charAt(i);
				if (Character.isLetter(c) || Character.isDigit(c)) {
					initial = c;
					break;
				}
			}
			initials = initial == '\0' ? "" : Character.toString(initial);
		}
		else {
			// Several words: the first character of each word that starts with a letter, cut to
			// two, so "Ann Marie Lee" gives "AM" and "Ann 2nd" gives "A".
			StringBuilder builder = new StringBuilder(2);

			for (String piece : split) {
				if (piece.length() > 0) {
					char c = piece.charAt(0);
					if (Character.isLetter(c)) {
						builder.append(c);
					}
				}
			}
			initials = builder.length() <= 2 ? builder.toString() : builder.substring(0, 2);
		}
		return initials;
	}

}
