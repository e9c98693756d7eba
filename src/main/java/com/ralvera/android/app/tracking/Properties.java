/*
 * Defines the name and value pairs handed to reporting code, one type per kind of property. Most
 * types are enums: every constant in an enum shares one property name, and each constant carries
 * its own value text. getName returns the shared name and getValue returns the constant's text. A
 * few final classes wrap a value supplied at run time instead, and SongStartedFrom switches its
 * name through a mutable per-constant flag. The static buildCategoryAndChannel turns a MediaItem
 * into a paired category and channel property, using genreTitleFor to turn a channel ID into a
 * genre title.
 */
package com.ralvera.android.app.tracking;

import com.ralvera.ReportedProperty;
import com.ralvera.StringUtils2;
import com.ralvera.TrackedProperty;
import com.ralvera.android.app.wipermedia.youtube.MusicGenre;
import com.ralvera.client.media.MediaItem;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Serves only as a namespace for the nested property types and two static helpers; it declares no
 * fields or constructor of its own, so an instance of it would carry no state.
 */
public final class Properties {

    /**
     * Reports the shuffle setting as the text "True" or "False"; unlike Toggle and the payment
     * enums it has no boolean factory, so callers pick the constant directly.
     */
    public enum IsShuffle implements ReportedProperty {
        TRUE("True"),
        FALSE("False");

        /**
         * Each constant gets its own copy of this field, but they are all set to the same literal,
         * so every constant reports the same name and only getValue tells them apart; most enums
         * below follow this pattern.
         */
        private final String name = "Is shuffle enabled";
        private final String value;

        /**
         * Runs once per constant when the enum class is initialised; the argument becomes the
         * exact text getValue returns, so editing a literal changes what is reported, while
         * renaming a constant changes only the Java identifier.
         */
        IsShuffle(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * A generic on/off property under the plain name "State", so the event it is attached to is
     * what gives it meaning.
     */
    public enum Toggle implements ReportedProperty {
        ON("On"),
        OFF("Off");

        private final String name = "State";
        private final String value;

        Toggle(final String _value) {
            this.value = _value;
        }

        /**
         * Maps true to ON and false to OFF; for example ofBool(false).getValue() returns "Off".
         * The parameter is a primitive, so there is no null case to handle.
         */
        public static Toggle ofBool(final boolean _state) {
            return _state ? ON : OFF;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Its three sources use the same value strings as the matching constants in SongSkipped,
     * SongPaused and SongPlayed, so only the name "Shuffled from" separates this property from
     * theirs in a report.
     */
    public enum SongShuffle implements ReportedProperty {
        FROM_DISCOVER("Discover"),
        FROM_PERSISTENT("Persistent player"),
        FROM_FULL_SCREEN_PLAYER("Full-screen player");

        private final String name = "Shuffled from";
        private final String value;

        SongShuffle(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Covers only the two player surfaces, so a skip from a screen such as Discover or Inbox has
     * no constant here.
     */
    public enum SongSkipped implements ReportedProperty {
        FROM_PERSISTENT("Persistent player"),
        FROM_FULL_SCREEN_PLAYER("Full-screen player");

        private final String name = "Skipped from";
        private final String value;

        SongSkipped(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Has the same eight constants, in the same order and with the same value strings, as
     * SongPlayed; only the reported name differs. The two enums remain distinct types, so a
     * constant from one cannot be passed where the other is expected.
     */
    public enum SongPaused implements ReportedProperty {
        FROM_DISCOVER("Discover"),
        FROM_INBOX("Inbox"),
        FROM_OUTBOX("Outbox"),
        FROM_FAVORITES("Favorites"),
        FROM_CHAT("Chat"),
        FROM_EXTERIOR("Exterior Control"),
        FROM_PERSISTENT("Persistent player"),
        FROM_FULL_SCREEN_PLAYER("Full-screen player");

        private final String name = "Paused from";
        private final String value;

        SongPaused(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Reports where playback began under "Played from"; its members match SongPaused one for one,
     * so a new source added to one enum has no counterpart in the other until it is added there
     * too.
     */
    public enum SongPlayed implements ReportedProperty {
        FROM_DISCOVER("Discover"),
        FROM_INBOX("Inbox"),
        FROM_OUTBOX("Outbox"),
        FROM_FAVORITES("Favorites"),
        FROM_CHAT("Chat"),
        FROM_EXTERIOR("Exterior Control"),
        FROM_PERSISTENT("Persistent player"),
        FROM_FULL_SCREEN_PLAYER("Full-screen player");

        private final String name = "Played from";
        private final String value;

        SongPlayed(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Lists five sources; chat, exterior control and the persistent player have no constant here,
     * though SongPlayed has all three.
     */
    public enum SongUnfavoritedFrom implements ReportedProperty {
        FROM_DISCOVER("Discover"),
        FROM_INBOX("Inbox"),
        FROM_OUTBOX("Outbox"),
        FROM_FAVORITES("Favorites"),
        FROM_FULL_SCREEN_PLAYER("Full-screen player");

        private final String name = "Unfavorited from";
        private final String value;

        SongUnfavoritedFrom(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * The full-screen constant is named FULL_SCREEN_PLAYER, without the FROM_ prefix used by the
     * matching constants in the sibling enums, although it reports the same "Full-screen player"
     * text. Code that switches between these enums cannot reuse that constant name.
     */
    public enum SongFavoritedFrom implements ReportedProperty {
        FROM_DISCOVER("Discover"),
        FROM_INBOX("Inbox"),
        FROM_OUTBOX("Outbox"),
        FROM_FAVORITES("Favorites"),
        FULL_SCREEN_PLAYER("Full-screen player");

        private final String name = "Song favorited from";
        private final String value;

        SongFavoritedFrom(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Adds FORWARD beside the screen sources, so the value "Forward" is reported under "Selected
     * from" next to the screen names.
     */
    public enum SongSelectedFrom implements ReportedProperty {
        FROM_DISCOVER("Discover"),
        FROM_INBOX("Inbox"),
        FROM_OUTBOX("Outbox"),
        FROM_FAVORITES("Favorites"),
        FROM_FULL_SCREEN_PLAYER("Full-screen player"),
        FORWARD("Forward");

        private final String name = "Selected from";
        private final String value;

        SongSelectedFrom(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Unlike the other enums, the reported name is not fixed: getName chooses it from the canceled
     * flag, while getValue still returns the constant's text.
     */
    public enum SongStartedFrom implements ReportedProperty {
        FROM_DISCOVER("Discover"),
        FROM_INBOX("Inbox"),
        FROM_OUTBOX("Outbox"),
        FROM_FAVORITES("Favorites"),
        /**
         * Reports "Sent via chat", not the plain "Chat" that FROM_CHAT reports in SongPaused and
         * SongPlayed.
         */
        FROM_CHAT("Sent via chat"),
        FROM_FULL_SCREEN_PLAYER("Full-screen player"),
        FORWARD("Forward");

        private final String value;
        /**
         * Mutable state on an enum constant. Each constant is one shared instance, so a value set
         * here stays in place for every later caller of that constant until setCanceled is called
         * again. The field starts false, so getName gives "Started from" until the flag is set.
         */
        private boolean canceled;
        private String name;

        SongStartedFrom(final String _value) {
            this.value = _value;
        }

        /**
         * Must be called before getName to affect it. For example, FROM_INBOX.setCanceled(true)
         * followed by FROM_INBOX.getName() gives "Canceled from", and it keeps giving that for all
         * users of FROM_INBOX until setCanceled(false) is called.
         */
        public final void setCanceled(boolean canceled) {
            this.canceled = canceled;
        }

        @Override
        public String getName() {
            return canceled ? "Canceled from" : "Started from";
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Each value says which party ended the call and at what stage; all four are reported under
     * the name "Reason".
     */
    public enum CallEnded implements ReportedProperty {
        FROM_CALL("Initiator ended call from call screen"),
        FROM_CHAT("Initiator ended call from chat"),
        FROM_ESTABLISHING("Initiator ended before connection established"),
        /**
         * The comma before the semicolon is legal Java and adds no constant; later enums use the
         * same layout, which lets a new constant be added on one line without touching the
         * previous one.
         */
        FROM_RECEIVER("Receiver ended call"),;

        private final String name = "Reason";
        private final String value;

        CallEnded(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Distinguishes audio from video calls under "Call Type"; it has no boolean factory, so
     * callers choose the constant themselves.
     */
    public enum CallType implements ReportedProperty {
        AUDIO("Audio"),
        VIDEO("Video"),;

        private final String name = "Call Type";
        private final String value;

        CallType(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Records how an incoming call was handled; there are just two outcomes, answered or ignored.
     */
    public enum CallIncomingResponse implements ReportedProperty {
        ANSWER("Answer"),
        IGNORE("Ignore");

        private final String name = "Response";
        private final String value;

        CallIncomingResponse(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * The five constants name the places a call can be started from, reported under "Call
     * Initiated From".
     */
    public enum CallOutgoingFrom implements ReportedProperty {
        CONTACT_INFO("Contact Info"),
        CHAT("Chat"),
        MESSAGE_BUBBLE("Message bubble: Bubble"),
        /**
         * The literal contains escaped double quotes, so the reported text itself includes
         * quotation marks around Free Call.
         */
        CALL_BUTTON("\"Free Call\" button"),
        GROUP_INFO("Group Info");

        private final String name = "Call Initiated From";
        private final String value;

        CallOutgoingFrom(final String _from) {
            this.value = _from;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    public enum ComposeScreenTappedOn implements ReportedProperty {
        CANCEL("Cancel"),
        INVITE("Invite"),
        CONTACT("Selected contact");

        /**
         * This enum, ChatPanelTappedOn and LearnMoreTappedOn all report under the same name
         * "Tapped on", so the name alone does not show which screen a value came from; the values
         * are what differ.
         */
        private final String name = "Tapped on";
        private final String value;

        ComposeScreenTappedOn(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    public enum ChatPanelTappedOn implements ReportedProperty {
        LEARN_MORE("Learn More"),
        OKAY_GOT_IT("Okay, got it"),
        /**
         * WIPE and GROUP_WIPE report their constant names in upper case, unlike the phrase-style
         * values of the other two constants.
         */
        WIPE("WIPE"),
        GROUP_WIPE("GROUP_WIPE");

        private final String name = "Tapped on";
        private final String value;

        ChatPanelTappedOn(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    public enum LearnMoreTappedOn implements ReportedProperty {
        /**
         * The value for the overlay screen includes a parenthesised note, so the reported text is
         * longer than the constant name suggests.
         */
        OVERLAY_SCREEN("Learn more button (overlay screen)"),
        SETTINGS_SCREEN("Settings screen");

        private final String name = "Tapped on";
        private final String value;

        LearnMoreTappedOn(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * GALLERY reports "Video library" here but "Photo library" in ImageSource, while CAMERA
     * reports "Camera" in both, so the constant name alone does not fix the value.
     */
    public enum VideoSource implements ReportedProperty {
        GALLERY("Video library"),
        CAMERA("Camera");

        private final String name = "Video source";
        private final String value;

        VideoSource(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {return name;}

        @Override
        public String getValue() {return value;}
    }

    /**
     * Mirrors VideoSource for images, under the name "Image source".
     */
    public enum ImageSource implements ReportedProperty {
        GALLERY("Photo library"),
        CAMERA("Camera");

        private final String name = "Image source";
        private final String value;

        ImageSource(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {return name;}

        @Override
        public String getValue() {return value;}
    }

    /**
     * Values are full descriptive sentences of the screen and control used, not short labels like
     * most other enums.
     */
    public enum ChatInitiatedFrom implements ReportedProperty {
        CONTACT_DETAILS_SCREEN("START A CHAT button on Contact detail screen"),
        TAPPING_CONTACT_ON_CONTACTS_TAB("Tapping a contact on the Contacts screen"),
        COMPOSE_ON_MESSAGES_SCREEN("COMPOSE button on Messages screen");

        private final String name = "Chat initiated from";
        private final String value;

        ChatInitiatedFrom(final String _from) {
            this.value = _from;
        }

        @Override
        public String getName() {
          return name;
        }

        @Override
        public String getValue() {
          return value;
        }
    }


    /**
     * Lists the channels an invitation can be sent through; OTHER covers any channel without its
     * own constant.
     */
    public enum InvitationMethod implements ReportedProperty {
        OTHER("Other"),
        EMAIL("Email"),
        SMS("SMS"),
        FACEBOOK("Facebook");

        private final String name = "Invitation method";
        private final String value;

        InvitationMethod(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Seven sources, three of them variants of the same social invite flow, all under "Invitation
     * source".
     */
    public enum InvitationSource implements ReportedProperty {
        INVITE_CONTACT_INFO("Invite (Contact Info)"),
        TELL_A_FRIEND_SETTINGS("Tell a friend (Settings)"),
        INVITE_FRIENDS_CONTACTS("Invite friends (Contacts)"),
        INVITE_FRIENDS_MESSAGES("Invite Friends (Messages)"),
        FACEBOOK_BULK("Facebook bulk invite"),
        FACEBOOK_INDIVIDUAL("Facebook individual invite"),
        FACEBOOK_TIMELINE("Facebook timeline post");

        private final String name = "Invitation source";
        private final String value;

        InvitationSource(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * The combined method reports "Username & Phone", with an ampersand, as a single value.
     */
    public enum RegistrationMethod implements ReportedProperty {
        USERNAME("Username"),
        USERNAME_AND_PHONE("Username & Phone"),
        FACEBOOK("Facebook");

        private final String name = "Registration method";
        private final String value;

        RegistrationMethod(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * A nested enum named Context: inside this file the simple name refers to this enum, and a
     * file that also imports another Context type has to write Properties.Context to reach this
     * one.
     */
    public enum Context implements ReportedProperty {
        CHAT("One-to-one chat"),
        GROUP_CHAT("Group chat");

        private final String name = "Context";
        private final String value;

        Context(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * A yes/no property with no boolean factory, unlike PaymentCustomMessage and ActiveWallet.
     */
    public enum NonWiperUser implements ReportedProperty {
        YES("Yes"),
        NO("No");

        private final String name = "Non-Wiper Facebook friend";
        private final String value;

        NonWiperUser(final String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Reports whether an item was tapped in the chats list or the contacts list, under the generic
     * name "Source".
     */
    public enum TapedSource implements ReportedProperty {
      CHATS("Chats"),
      CONTACTS("Contacts");

      private final String name = "Source";
      private final String value;

      TapedSource(final String _value) {
        this.value = _value;
      }

      @Override
      public String getName() {
        return name;
      }

      @Override
      public String getValue() {
        return value;
      }
    }

    /**
     * Records how a country search was triggered; the SEARCH_BUTTON value includes escaped quotes,
     * so the word Search is reported inside quotation marks.
     */
    public enum SearchCountryResult implements ReportedProperty {
      SEARCH_HINT("Tapped in search hint"),
      SEARCH_BUTTON("Tapped on \"Search\" button");

      private final String name = "Search method";
      private final String value;

      SearchCountryResult(final String _value) {
        this.value = _value;
      }

      @Override
      public String getName() {
        return name;
      }

      @Override
      public String getValue() {
        return value;
      }
    }

    /**
     * Reports which side of a conversation played an item: sender or receiver.
     */
    public enum PlayedBy implements ReportedProperty {
      SENDER("Sender"),
      RECEIVER("Receiver");

      private final String name = "Played by";
      private final String value;

      PlayedBy(final String _value){
        this.value = _value;
      }

      @Override
      public String getName() {
        return name;
      }

      @Override
      public String getValue() {
        return value;
      }
    }

    /**
     * Wraps a number supplied at run time rather than a fixed constant. The long is stored as
     * given, with no range check, and turned into decimal text only inside getValue. For example,
     * 1500 yields "1500" and a negative input keeps its minus sign.
     */
    public static final class DurationProperty implements ReportedProperty {
        private final String name = "Duration";
        private final long value;

        public DurationProperty(final long _durationMs) {
            this.value = _durationMs;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Object getValue() {
            return String.valueOf(value);
        }
    }

    /**
     * Implements TrackedProperty rather than ReportedProperty, and getValue returns the stored
     * Integer itself rather than text; a null passed to the constructor therefore comes back as
     * null.
     */
    public static final class ErrorCodeProperty implements TrackedProperty {

        private final String name = "Error code";
        private final Integer value;

        public ErrorCodeProperty(final Integer errorCode) {
            this.value = errorCode;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Object getValue() {
            return value;
        }
    }

    /**
     * Same shape as ErrorCodeProperty, under the name "Count": the boxed Integer is returned
     * untouched, with no check for null or negative counts.
     */
    public static final class CountProperty implements TrackedProperty {

        private final String name = "Count";
        private final Integer value;

        public CountProperty(final Integer _count) {
            this.value = _count;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Object getValue() {
            return value;
        }
    }

    /**
     * BOTH is a third state alongside the two single currencies, so callers reporting both at once
     * use it rather than two properties.
     */
    public enum ActiveCurrency implements ReportedProperty {
          FIAT("Fiat"),
          BITCOIN("Bitcoin"),
          BOTH("Both");

        private final String value;
        private final String name = "Active currency";

          ActiveCurrency(final String value) {
            this.value = value;
          }

          @Override
          public String getValue() {return this.value;}

          @Override
          public String getName() {return this.name;}
    }

    /**
     * Bitcoin denomination used for amount.
     */
    public enum BitcoinDenomination implements ReportedProperty {
        /**
         * Each value equals its constant name except SATOSHI, whose reported text is lower case;
         * the lower-case mBTC and uBTC constants are legal Java identifiers.
         */
        BTC("BTC"),
        mBTC("mBTC"),
        uBTC("uBTC"),
        SATOSHI("satoshi");

        private final String value;
        private final String name = "Bitcoin denomination";

        BitcoinDenomination(final String value) {
            this.value = value;
        }

        @Override
        public String getValue() { return value; }

        @Override
        public String getName() { return name; }
    }

    public enum PaymentCustomMessage implements ReportedProperty {
        YES("Yes"),
        NO("No"),
        ;

        private final String value;
        private final String name = "Custom message";

        PaymentCustomMessage(String value) {
            this.value = value;
        }

        /**
         * Maps true to YES and false to NO; for example fromBoolean(true).getValue() returns
         * "Yes".
         */
        public static PaymentCustomMessage fromBoolean(boolean value){
            return value ? YES : NO;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }

    /**
     * Three ways of choosing a payee, reported under "Send method".
     */
    public enum PaymentSendMethod implements ReportedProperty {
        TO_CONTACT("To contact"),
        ADDRESS_PASTE("Address paste"),
        QR_CODE("QR code"),
        ;

        private final String value;
        private final String name = "Send method";

        PaymentSendMethod(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }

    public enum RecieveInitiatedFrom implements ReportedProperty {
        ADDRESS_COPY("Address copy"),
        /**
         * Reports the text "QR_CODE" exactly, while PaymentSendMethod.QR_CODE reports "QR code",
         * so the same constant name yields different values in the two enums.
         */
        QR_CODE("QR_CODE"),
        ;

        private final String value;
        private final String name = "Receive initiated from";

        RecieveInitiatedFrom(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }

    /**
     * Separates payments started from the wallet screen from those started inside a chat.
     */
    public enum PaymentInitiatedFrom implements ReportedProperty {
        WALLET("Wallet"),
        CHAT("Chat"),
        ;

        private final String value;
        private final String name = "Payment initiated from";

        PaymentInitiatedFrom(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }

    public enum WalletCreationRestoringResult implements ReportedProperty {
        SUCCESS("Success"),
        CANCELLED("Cancelled"),
        ;

        private final String value;
        /**
         * The name "Result" is also used by SentPaymentStatus, so the name by itself does not show
         * which of the two produced a value.
         */
        private final String name = "Result";

        WalletCreationRestoringResult(String value) {
            this.value = value;
        }

        /**
         * Maps true to SUCCESS and false to CANCELLED; there is no separate failure constant, so
         * any false input is reported as "Cancelled".
         */
        public static WalletCreationRestoringResult fromBoolean(boolean value) {
            return value ? SUCCESS : CANCELLED;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }




    public enum ActiveWallet implements ReportedProperty {
        YES("Yes"),
        NO("No"),
        ;

        private final String value;
        private final String name = "From active wallet";

        ActiveWallet(String value) {
            this.value = value;
        }

        /**
         * Maps true to YES and false to NO, reported under "From active wallet".
         */
        public static ActiveWallet fromBoolean(boolean value) {
            return value ? YES : NO;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }


    /**
     * Two places a wallet can be created or restored from, reported under "Creation source".
     */
    public enum WalletCreatedRestoredFrom implements ReportedProperty  {
        WALLET_TAB("Wallet tab"),
        WALLET_SETTINGS("Wallet Settings"),
        ;

        private final String value;
        private final String name = "Creation source";

        WalletCreatedRestoredFrom(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }

    public enum SentPaymentStatus implements ReportedProperty {
        SUCCESS("Success"),
        FAIL("Fail"),
        ;

        private final String value;
        private final String name = "Result";

        SentPaymentStatus(String value) {
            this.value = value;
        }

        /**
         * Maps true to SUCCESS and false to FAIL; for example fromBoolean(false).getValue()
         * returns "Fail".
         */
        public static SentPaymentStatus  fromBoolean(boolean value) {
            return value ? SUCCESS : FAIL;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }

    public enum SendPaymentResult implements ReportedProperty {
        YES("Yes"),
        NO("No"),
        ;

        private final String value;
        private final String name = "Sent";

        SendPaymentResult(String value) {
            this.value = value;
        }

        /**
         * Takes the same boolean as SentPaymentStatus.fromBoolean but reports "Yes" or "No" under
         * "Sent" instead of "Success" or "Fail" under "Result", so the two enums give different
         * pairs for the same outcome.
         */
        public static SendPaymentResult  fromBoolean(boolean value) {
            return value ? YES : NO;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }

    public enum ViewedContactProfileFrom implements ReportedProperty {
        CONTACT_TAB("Contacts tab"),
        CHAT_HEADER("Chat header"),
        /**
         * The value contains escaped quotes, so Profile is reported inside quotation marks.
         */
        PROFILE_BUTTON("\"Profile\" button"),
        USERNAME_QUERY("Username query"),
        ;

        private final String value;
        private final String name = "Viewed contact profile from";

        ViewedContactProfileFrom(String _value) {
            this.value = _value;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getValue() {
            return this.value;
        }
    }

    /**
     * Lists the reasons a payment can fail, reported under "Reason for failure".
     */
    public enum PaymentFailureReason implements ReportedProperty {
        REJECTED("Rejected"),
        DOUBLE_SPENT("Double-spend"),
        INVALID_ADDRESS("Invalid address"),
        INSUFFICIENT_FOUNDS("Insufficient funds"),
        NONE(""),
        ;

        private final String value;
        private final String name = "Reason for failure";

        PaymentFailureReason(String value) {
            this.value = value;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getValue() {
            return this.value;
        }
    }

    public enum PaymentAbandonedAt implements ReportedProperty {
        PAYEE("Payee"),
        AMOUNT("Amount specified"),
        PREVIEW("Preview"),
        PASSCODE("Passcode"),
        /**
         * NA reports the text "N/A" as its value.
         */
        NA("N/A"),
        ;

        private final String value;
        private final String name = "Abandoned at";

        PaymentAbandonedAt(final String _value){
            this.value = _value;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getValue() {
            return this.value;
        }
    }

    /**
     * Three places the backup phrase can be revealed from, under "Revealed from".
     */
    public enum RevealedBackupPhrase implements ReportedProperty {
        WALLET_SETTINGS("Wallet Settings"),
        LOGOUT("Log Out"),
        DELETE("Delete"),
        ;

        private final String value;
        private final String name = "Revealed from";

        RevealedBackupPhrase(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }


    /**
     * Has a single constant, so the value is fixed at "Viewed" for every use.
     */
    public enum SharedLocationInteraction implements ReportedProperty {
        VIEWED("Viewed"),
        ;

        private final String value;
        private final String name = "Interaction";

        SharedLocationInteraction(final String _value){
            this.value = _value;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getValue() {
            return this.value;
        }
    }


    /**
     * The name describes where the reset link was sent from, and the two constants name the
     * screens.
     */
    public enum UsernameForgotPassword implements ReportedProperty {
        LOGIN("Log In Screen"),
        SETTINGS("Settings"),
        ;

        private final String value;
        private final String name = "Password reset link sent from";

        UsernameForgotPassword(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }


    /**
     * The two outcomes are dismissing the prompt or tapping its update control, reported under
     * "Action taken".
     */
    public enum UpdateActionTaken implements ReportedProperty {
        DISMISSED("Dismissed"),
        UPDATE("Tapped Update"),
        ;

        private final String value;
        private final String name = "Action taken";

        UpdateActionTaken(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }


    /**
     * Records whether the feature was turned on from the video button or from an alert.
     */
    public enum ActivationMethod implements ReportedProperty {
        VIDEO_BUTTON("Video button"),
        ALERT("Alert"),
        ;

        private final String value;
        private final String name = "Activation method";

        ActivationMethod(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }

    /**
     * Shares its three constants and values with UnblockedUserFrom, which differs only in its
     * reported name.
     */
    public enum BlockedUserFrom implements ReportedProperty {
        CHATS("Chats"),
        PROFILE("Profile"),
        SETTINGS("Settings"),
        ;

        private final String value;
        private final String name = "Blocked from";

        BlockedUserFrom(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }

    public enum UnblockedUserFrom implements ReportedProperty {
        CHATS("Chats"),
        PROFILE("Profile"),
        SETTINGS("Settings"),
        ;

        private final String value;
        private final String name = "Unblocked from";

        UnblockedUserFrom(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }


    /**
     * Has two sources, with no SETTINGS constant, unlike BlockedUserFrom; UnmutedUserFrom matches
     * it.
     */
    public enum MutedUserFrom implements ReportedProperty {
        CHATS("Chats"),
        PROFILE("Profile"),
        ;

        private final String value;
        private final String name = "Muted from";

        MutedUserFrom(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }

    public enum UnmutedUserFrom implements ReportedProperty {
        CHATS("Chats"),
        PROFILE("Profile"),
        ;

        private final String value;
        private final String name = "Unmuted from";

        UnmutedUserFrom(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }

    /**
     * Constants are written in mixed case and match their value strings, so name() and getValue()
     * return the same text for both.
     */
    public enum SubscriptionInitiatedFrom implements ReportedProperty {
        Film("Film"),
        Settings("Settings"),
        ;

        private final String value;
        private final String name = "Initiated from";

        SubscriptionInitiatedFrom(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }

    /**
     * Does not implement ReportedProperty and has no getName, so it cannot be reported by itself;
     * its getValue returns a plain String, which fits FilteredVideoProperty's String constructor.
     */
    public enum VideoFilter  {
        LANGUAGE("Language"),
        GENRE("Genre"),
        LENGTH("Length"),
        COUNTRY("Country of Origin");

        private final String value;

        VideoFilter(String _value) {
            this.value = _value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Has one constant, so every shared video is reported as "Unknown" under "Shared video via".
     */
    public enum VideoShared implements ReportedProperty {
      UNKNOWN("Unknown");

      private final String value;
      private final String name = "Shared video via";

      VideoShared(String value) {
        this.value = value;
      }

      @Override
      public String getValue() {return this.value;}

      @Override
      public String getName() {return this.name;}
    }

    /**
     * Holds caller-supplied text under the fixed name "Filtered video by"; the string is stored
     * and returned unchanged, including null.
     */
    public static final class FilteredVideoProperty implements ReportedProperty {

      private final String name = "Filtered video by";
      private final String value;

      public FilteredVideoProperty(final String value) {
        this.value = value;
      }

      @Override
      public String getName() {
        return name;
      }

      @Override
      public Object getValue() {
        return this.value;
      }
    }

    /**
     * Carries the category text chosen by buildCategoryAndChannel, which passes either the item's
     * own category or a fixed "Music" or "Unknown".
     */
    public static final class YouTubeCategoryProperty implements ReportedProperty {

      private final String name = "YouTube Category";
      private final String value;

      public YouTubeCategoryProperty(final String value) {
        this.value = value;
      }

      @Override
      public String getName() {
        return name;
      }

      @Override
      public Object getValue() {
        return this.value;
      }
    }

    /**
     * Carries the channel text chosen by buildCategoryAndChannel: "Other", "Not Music", "Unknown"
     * or a genre title from genreTitleFor.
     */
    public static final class YouTubeMusicChannelProperty implements ReportedProperty {

      private final String name = "YouTube Music Channel";
      private final String value;

      public YouTubeMusicChannelProperty(final String value) {
        this.value = value;
      }

      @Override
      public String getName() {
        return name;
      }

      @Override
      public Object getValue() {
        return this.value;
      }
    }

    /**
     * Wraps a caller-supplied currency string under "Preferred currency" and returns it unchanged.
     */
    public static final class PreferredCurrencyProperty implements ReportedProperty {

      private final String name = "Preferred currency";
      private final String value;

      public PreferredCurrencyProperty(final String value) {
        this.value = value;
      }

      @Override
      public String getName() {
        return name;
      }

      @Override
      public Object getValue() {
        return this.value;
      }
    }

    /**
     * Scans MusicGenre.values() in declaration order and returns the title of the first genre
     * whose ID passes StringUtils2.contains against the channel ID, so when more than one genre ID
     * matches, the earlier-declared genre wins. If none matches, the loop ends and an empty string
     * is returned.
     */
    private static String genreTitleFor(String _channelId) {
      for (MusicGenre genre: MusicGenre.values()) {
        if (StringUtils2.contains(_channelId, genre.getID())) {
          return genre.getTitle();
        }
      }

      return "";
    }

    /**
     * Returns a category and channel property pair for a media item. The branches are checked in
     * order and the first match wins, so their order decides the result.
     */
    public static Pair<YouTubeCategoryProperty, YouTubeMusicChannelProperty> buildCategoryAndChannel(MediaItem _item) {
      if (StringUtils2.equals(_item.getCategory(), "Music") && StringUtils2.isEmpty(_item.getChannelId())) {
        // Category "Music" with an empty channel ID reports the channel as "Other"; for example
        // category "Music" with channel ID "" gives ("Music", "Other").
        return ImmutablePair.of(new YouTubeCategoryProperty(_item.getCategory()), new YouTubeMusicChannelProperty("Other"));
      }
      else if (StringUtils2.isNotEmpty(_item.getCategory())) {
        // Reached by any other non-empty category, including "Music" with a non-empty channel ID;
        // for example category "Comedy" gives ("Comedy", "Not Music").
        return ImmutablePair.of(new YouTubeCategoryProperty(_item.getCategory()), new YouTubeMusicChannelProperty("Not Music"));
      }
      else if (StringUtils2.isEmpty(_item.getCategory()) && StringUtils2.isNotEmpty(_item.getChannelId())) {
        // Reached only when the category is empty and the channel ID is not: the category is
        // reported as "Music" and the channel as the genre title from genreTitleFor, which is
        // empty when no genre ID matches.
        return ImmutablePair.of(new YouTubeCategoryProperty("Music"), new YouTubeMusicChannelProperty(genreTitleFor(_item.getChannelId())));
      }
      else {
        // Both category and channel ID are empty, so both properties report "Unknown".
        return ImmutablePair.of(new YouTubeCategoryProperty("Unknown"), new YouTubeMusicChannelProperty("Unknown"));
      }
    }

}
