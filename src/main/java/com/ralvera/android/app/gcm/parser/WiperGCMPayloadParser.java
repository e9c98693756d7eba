/*
 * Turns an incoming push-message Bundle into a GCMNotification. The "key" field holds a type code
 * and a hex argument mask joined by an underscore. parse splits it and expands the mask into
 * two-bit templates, which pair with the "arg_0", "arg_1", ... bundle strings. It then builds the
 * notification from the type code, and for types that need a sender it also reads the sender
 * account and chat history IDs. Format problems surface as GCMPayloadParseException naming the
 * field at fault.
 */
package com.ralvera.android.app.gcm.parser;

import android.content.Context;
import android.os.Bundle;

import com.ralvera.android.app.gcm.GCMNotification;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.utils.CodeStyle;

import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WiperGCMPayloadParser {
    private static final Logger log = LoggerFactory.getLogger(WiperGCMPayloadParser.class);

    private static final int KEY_PARTS_SIZE = 2;
    private static final int BINARY_ARG_TEMPLATE_SIZE = 2;

    /**
     * Never instantiated; every entry goes through the static parse method.
     */
    private WiperGCMPayloadParser() {
        CodeStyle.stub();
    }

    public static GCMNotification parse(Context context, Bundle payloadBundle) throws GCMPayloadParseException {
        log.debug("Parsing incoming GCM {}", payloadBundle);

        String key = payloadBundle.getString(PayloadFields.FIELD_TEMPLATE_KEY);
        // String.split drops trailing empty strings, so "W_" yields one part and "W_1_2" yields
        // three; both fail the two-part check below.
        String[] keyParts = key.split(PayloadFields.TEMPLATE_KEY_SPLITTER);

        if (keyParts.length != KEY_PARTS_SIZE) {
            throw new GCMPayloadParseException(PayloadFields.FIELD_TEMPLATE_KEY,
                    "Invalid field format, expected %s" + PayloadFields.TEMPLATE_KEY_SPLITTER + "%s, got " + key, null);
        }

        // NumberFormatException from bad hex in the mask or from a non-numeric sender ID is an
        // IllegalArgumentException, so it lands in the catch below and is reported against the
        // args field.
        try {
            ArrayList<PayloadArgument> args = parseArguments(keyParts[1], payloadBundle);

            GCMNotification result = createNotification(context, keyParts[0], args, payloadBundle);

            if (result.getType().isSenderRequired()) {
                result.setSenderID(parseUserID(payloadBundle, PayloadFields.FIELD_FROM_ACCOUNT_ID));
                result.setChatHistoryID(getChatHistoryID(payloadBundle));
            }

            return result;
        } catch (IllegalArgumentException ex) {
            throw new GCMPayloadParseException(PayloadFields.FIELD_TEMPLATE_ARGS,
                    "Failed to create notification, reason: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sender IDs arrive as decimal strings; Long.parseLong rejects anything else with
     * NumberFormatException.
     */
    private static AccountId parseUserID(Bundle payloadBundle, String fieldName) {
        return AccountId.fromLong(Long.parseLong(payloadBundle.getString(fieldName)));
    }

    /**
     * A bad message ID does not fail the parse: if FlakeId.fromString throws
     * IllegalArgumentException, the chat history ID is left null.
     */
    private static FlakeId getChatHistoryID(Bundle payloadBundle) {
        String messageID = payloadBundle.getString(PayloadFields.FIELD_MESSAGE_ID);
        FlakeId id = null;
        try {
            id = FlakeId.fromString(messageID);
        } catch (IllegalArgumentException ignored) {
        }
        return id;
    }

    /**
     * Template i is paired with bundle key "arg_i", so there is one argument per template, twice
     * the hex digit count; a key absent from the bundle gives an argument holding the null that
     * getString returns.
     */
    private static ArrayList<PayloadArgument> parseArguments(String argsTemplate, Bundle payloadBundle) {
        ArrayList<String> argTemplates = binArgsTemplates(argsTemplate);
        ArrayList<PayloadArgument> args = new ArrayList<PayloadArgument>();
        for(int i=0; i < argTemplates.size(); i++) {
            args.add(new PayloadArgument(payloadBundle.getString("arg_" + i), argTemplates.get(i)));
        }

        return args;
    }

    /**
     * Hex 'F' becomes binary "1111", giving two templates, "11" and "11". Leading zero bits are
     * kept, four per hex digit, so the binary string always has even length.
     */
    private static ArrayList<String> binArgsTemplates(String hexArgsTemplate) {
        String binArgsTemplates = hexToBin(hexArgsTemplate);
        ArrayList<String> templates = new ArrayList<String>();
        for(int i=0; i<binArgsTemplates.length(); i += BINARY_ARG_TEMPLATE_SIZE) {
            templates.add(binArgsTemplates.substring(i, i + BINARY_ARG_TEMPLATE_SIZE));
        }
        return templates;
    }

    private static String hexToBin(String str) {
        // Padding to four bits per hex digit keeps leading zeros: "0F" parses to 15, whose binary
        // "1111" is padded to "00001111", giving templates "00", "00", "11", "11".
        return StringUtils.leftPad(new BigInteger(str, 16).toString(2), str.length() * 4, '0');
    }

    private static GCMNotification createNotification(Context context, String templateKey, ArrayList<PayloadArgument> arguments, Bundle bundle) throws GCMPayloadParseException {
        // An IllegalArgumentException from either the type lookup or the constructor is reported
        // as an unknown key; an IndexOutOfBoundsException is taken to mean the template expects a
        // different number of arguments than were supplied.
        try {
            GCMNotification.Type payloadType = GCMNotification.Type.fromString(templateKey);
            return new GCMNotification(context, payloadType, arguments, bundle);
        } catch (IllegalArgumentException ex) {
            throw new GCMPayloadParseException(PayloadFields.FIELD_TEMPLATE_KEY, "Unknown key type: " + templateKey, ex);
        } catch (IndexOutOfBoundsException ex) {
            throw new GCMPayloadParseException(PayloadFields.FIELD_TEMPLATE_KEY,
                    String.format("Incorrect number of arguments in template: %s, argsNum: %d", templateKey, arguments.size()), ex);
        }
    }
}
