package com.ralvera.android.app.gcm.parser;

public class PayloadFields {

    /// General
    public static final String FIELD_XMPP_STANZA_ID    = "j";
    /**
     * Together with the stanza ID, this is one of the single-letter keys read straight from the
     * push Bundle, so the names must match the sender exactly.
     */
    public static final String FIELD_MESSAGE_ID        = "i";
    public static final String FIELD_TEMPLATE_KEY      = "key";
    public static final String FIELD_TEMPLATE_ARGS     = "args";
    public static final String FIELD_FROM_ACCOUNT_ID   = "f";
    public static final String FIELD_DATE_KEY          = "d";
    /**
     * The value follows FORMAT_UNISON_COMMENT_LINK, three parts joined by colons.
     */
    public static final String FIELD_UNISON_COMMENT_LINK = "p";                //Parameter for unison comment

    public static final String FORMAT_UNISON_COMMENT_LINK = "%s:%s:%s";

    //// Template arguments format
	public static final String TEMPLATE_KEY_ARG_TYPE_FULL    = "11"; // Full object
	/**
	 * Each argument is described by two binary digits, as in the "11" full-object case above; the
	 * parser cuts the decoded template into pairs in this order.
	 */
	public static final String TEMPLATE_KEY_ARG_TYPE_PARTIAL = "10";
	public static final String TEMPLATE_KEY_ARG_TYPE_EMPTY   = "01";
	public static final String TEMPLATE_KEY_ARG_TYPE_ABSENT  = "00";

	/**
	 * Pads a type code to a width of two characters, the same width as BINARY_ARG_TEMPLATE_SIZE in
	 * the parser.
	 */
	public static final String TEMPLATE_KEY_ARG_FORMAT       = "%2s";
	/**
	 * The template key is "<type>_<hexArgs>", e.g. "W_F"; anything other than exactly two parts is
	 * rejected.
	 */
	public static final String TEMPLATE_KEY_SPLITTER         = "_";

    // GCM message text template "keys"
    public static final String TEMPLATE_KEY_TYPE_WHISPER       = "W";  // New whisper message
    public static final String TEMPLATE_KEY_TYPE_WHISPER_WIPE  = "X";  // Whisper wipe message
    /**
     * Keys are compared as whole strings, so "WW" and "W" are separate types and not a prefix
     * match.
     */
    public static final String TEMPLATE_KEY_TYPE_WHISPER_FULL  = "WW"; // Full whisper message
    public static final String TEMPLATE_KEY_TYPE_CALL          = "C";  // Call details message
    public static final String TEMPLATE_KEY_TYPE_IMAGE         = "I";  // New image message
	public static final String TEMPLATE_KEY_TYPE_VIDEO         = "Y";  // New video message
    public static final String TEMPLATE_KEY_TYPE_SCREENSHOT    = "S";  // Screenshot notification message
    public static final String TEMPLATE_KEY_TYPE_USER_JOINED   = "J";  // New users joined notification
    public static final String TEMPLATE_KEY_TYPE_READ_ALL      = "D";  // All messages in this chat are read
    public static final String TEMPLATE_KEY_TYPE_TUNE          = "WT"; // New Tune message
    public static final String TEMPLATE_KEY_TYPE_TUNE_FULL     = "TT"; // Full Tune message
	public static final String TEMPLATE_KEY_TYPE_MISSEDCALL    = "M";


}
