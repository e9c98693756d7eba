/*
 * Parses a push-message Bundle into a GCMNotification. The "key" extra has the form type_hexmask:
 * the type selects the notification Type, and the hex mask expands into two-bit codes, one per
 * "arg_i" extra. The id fields "i", "r" and "f" are parsed leniently, each becoming null when it
 * does not parse. A bad key or bad arguments surface as GCMPayloadParseException.
 */
package com.ralvera;

import android.content.Context;
import android.os.Bundle;

import com.ralvera.android.app.gcm.GCMNotification;
import com.ralvera.android.app.gcm.GCMNotification.Type;
import com.ralvera.android.app.gcm.parser.GCMPayloadParseException;
import com.ralvera.android.app.gcm.parser.PayloadArgument;

import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GcmPayloadParser {
	private static final Logger logger = LoggerFactory.getLogger(GcmPayloadParser.class);

	private GcmPayloadParser() {
		// Throws so the class cannot be instantiated.
		throw Exceptions.unsupported("STUB!");
	}

	public static GCMNotification parse(final Context context, final Bundle extras)
			throws GCMPayloadParseException {
		logger.debug("Parsing incoming GCM {}", extras);
		final String key = extras.getString("key");
		// A missing "key" extra is reported as GCMPayloadParseException.
		if (key == null) {
			throw new GCMPayloadParseException("key", "Missing field", null);
		}
		final String[] split = key.split("_");
		// Exactly one underscore is required; both "a_b_c" and "ab" are rejected.
		if (split.length == 2) {
			try {
				final ArrayList<PayloadArgument> args = parseArguments(split[1], extras);
				final GCMNotification notification = createNotification(context, split[0], args, extras);
				// Both roomMessageId and chatHistoryId come from the "i" extra, parsed two
				// different ways.
				notification.roomMessageId = parseRecordId(extras);
				notification.roomId = parseRecipientId(extras);
				notification.chatHistoryId = parseChatHistoryId(extras);
				notification.userId = parseLongField(extras, "f");
				return notification;
			} catch (IllegalArgumentException e) {
				throw new GCMPayloadParseException("args",
						"Failed to create notification, reason: " + e.getMessage(), e);
			} catch (StringIndexOutOfBoundsException e) {
				throw new GCMPayloadParseException("args",
						"Failed to create notification, reason: " + e.getMessage(), e);
			}
		} else {
			throw new GCMPayloadParseException("key",
					"Invalid field format, expected %s_%s, got " + key, null);
		}
	}

	private static GCMNotification createNotification(final Context context,
			final String keyString, ArrayList<PayloadArgument> args, final Bundle extras)
			throws GCMPayloadParseException {
		try {
			final Type type = Type.fromString(keyString);
			return new GCMNotification(context, type, args, extras);
		} catch (IllegalArgumentException e) {
			// Type.fromString rejected the type part of the key.
			throw new GCMPayloadParseException("key", "Unknown key type: " + keyString, e);
		} catch (IndexOutOfBoundsException e) {
			// An IndexOutOfBoundsException from the constructor is reported as an argument-count
			// mismatch, quoting how many arguments were parsed.
			throw new GCMPayloadParseException("key",
					String.format("Incorrect number of arguments in template: %s, argsNum: %d",
							keyString, args.size()),
					e);
		}
	}

	private static AccountId parseLongField(Bundle extras, String key) {
		try {
			// A missing or non-numeric "f" makes Long.parseLong throw NumberFormatException, so
			// the id becomes null.
			return AccountId.fromLong(Long.parseLong(extras.getString(key)));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static FlakeId parseChatHistoryId(Bundle extras) {
		try {
			return FlakeId.fromString(extras.getString("i"));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * @param arguments
	 *            Hex string; its binary form is split into two-digit codes,
	 *            the i-th code being paired with the "arg_i" extra.
	 */
	private static ArrayList<PayloadArgument> parseArguments(String arguments, Bundle extras) {
		// BigInteger drops leading zeros, so they are put back, four digits per hex digit. For
		// example, "1b" becomes "00011011".
		final String binaryBitmask = StringUtils.leftPad(new BigInteger(arguments, 16).toString(2), arguments.length() * 4, '0');
		final ArrayList<String> strings = new ArrayList<String>();
		// The padded length is a multiple of four, so every pair is complete; "1b" gives codes 00,
		// 01, 10 and 11 for arg_0 through arg_3.
		for (int i = 0; i < binaryBitmask.length(); i += 2) {
			strings.add(binaryBitmask.substring(i, i + 2));
		}

		final ArrayList<PayloadArgument> list = new ArrayList<PayloadArgument>();
		for (int i = 0; i < strings.size(); i++) {
			// A missing arg_i extra gives a null key.
			String key = extras.getString("arg_" + i);
			list.add(new PayloadArgument(key, strings.get(i)));
		}

		return list;
	}

	private static RoomMessageId parseRecordId(Bundle extras) {
		try {
			return RoomMessageId.parse(extras.getString("i"));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static FlakeId parseRecipientId(Bundle extras) {
		try {
			return FlakeId.fromString(extras.getString("r"));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
