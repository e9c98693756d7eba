/*
 * Holds one push notification built from its payload arguments and extras. The constructor picks
 * the effective type, downgrading full-content types when the user hides message content, and then
 * builds the display text and sender name from the arguments. Type maps the short payload keys to
 * constants and selects which arguments feed each string resource. It also decides whether a type
 * gets a heads-up notification. The id fields are public and set after construction, and the two
 * Either getters choose the chat or room form from whichever ids are set.
 */
package com.ralvera.android.app.gcm;

import android.content.Context;
import android.os.Bundle;

import com.ralvera.AccountId;
import com.ralvera.Either;
import com.ralvera.FlakeId;
import com.ralvera.RoomMessageId;
import com.ralvera.StringUtils2;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.gcm.parser.PayloadArgument;

import java.util.ArrayList;
import java.util.List;

public final class GCMNotification {


  public final Type type;
  public final String message;
  public final String senderName;
  public final List<PayloadArgument> payloadArguments;
  /**
   * The constructor does not set this field or the other id fields, so they stay null until
   * assigned.
   */
  public AccountId userId;
  public FlakeId chatHistoryId;
  public final Bundle extras;

  public RoomMessageId roomMessageId;
  public FlakeId roomId;

  public GCMNotification(final Context context, final Type type, final ArrayList<PayloadArgument> payloadArguments, final Bundle bundleExtras) {
    // A null type or a null argument list is rejected here; an empty list fails later, because
    // index 0 is always read for the sender name.
    if (type == null || payloadArguments == null) {
      throw new IllegalArgumentException();
    }

    // For example, a WhisperMessageFull push with content display turned off becomes
    // WhisperMessage, so only argument 0 is formatted into the text.
    Type completeType = type;
    // Fall back to the short form of a "full" type when full previews are disabled
    switch (type) {
      case WhisperMessageFull:
        if (!WiperApplication.getInstance().storage.isShowMessageContent()) {
          completeType = Type.WhisperMessage;
        }
        break;
      case TuneMessageFull:
        if (!WiperApplication.getInstance().storage.isShowMessageContent()) {
          completeType = Type.TuneMessage;
        }
        break;
      case WiperMovieFull:
        if (!WiperApplication.getInstance().storage.isShowMessageContent()) {
          completeType = Type.WiperMovie;
        }
        break;
      default:
        break;
    }

    // type holds the effective type, which may differ from the type that was passed in.
    this.type = completeType;
    // message is null for types that the instance createMessage does not handle.
    this.message = this.type.createMessage(context, payloadArguments);
    // Index 0 is taken as the sender for every type, including types whose text reads the name
    // from index 1.
    this.senderName = payloadArguments.get(0).valueOr(context.getString(R.string.unknown_user));
    this.payloadArguments = payloadArguments;
    this.extras = bundleExtras;
  }

  /**
   * Returns null when neither id is set; when both are set, the chat history id wins.
   */
  final public Either<FlakeId, RoomMessageId> getChatOrRoomMessageId() {
    if (chatHistoryId == null && roomMessageId == null) {
      return null;
    }

    return chatHistoryId == null ? Either.ofRight(roomMessageId) :
      Either.ofLeft(chatHistoryId);
  }

  /**
   * The room id wins when it is set; otherwise this returns a Left, even if userId is still null.
   */
  final public Either<AccountId, FlakeId> getUserOrRoomId() {
    return roomId == null ? Either.ofLeft(userId) :
      Either.ofRight(roomId);
  }

  @Override public String toString() {
    return "GCMNotification(" + "type=" + this.type + ", senderName=" + this.senderName + ", userID=" + this.userId + ", chatHistoryID=" + this.chatHistoryId + ", roomMessageID=" + this.roomMessageId + ", roomID=" + this.roomId + ')';
  }

  /**
   * Each constant carries the short key used in push payloads, and fromString maps a key back to a
   * constant.
   */
  public enum Type {
    WhisperMessage("W"),
    WhisperMessageFull("WW"),
    WhisperWipe("X"),
    ReadAll("D"),
    UserJoined("J"),
    UserMadeScreenshot("S"),
    UserCallingYou("C"),
    WhisperImageMessage("I"),
    WhisperVideoMessage("Y"),
    TuneMessage("WT"),
    TuneMessageFull("TT"),
    MissedCall("M"),
    BitcoinTransaction("BT"),
    BitcoinTransactionFull("BT"),
    VoiceNote("VN"),
    GeoLocation("GL"),
    WiperMovie("MV"),
    WiperMovieFull("FMV"),
    GroupMessage("RMT"),
    GroupImageMessage("RMI"),
    GroupVideoMessage("RMV"),
    GroupVoiceNoteMessage("RMVN"),
    GroupFileMessage("RMF"),
    GroupLocationMessage("RML"),
    GroupTuneMessage("RMYT"),
    GroupFilmMessage("RMWF"),
    GroupShortieMessage("RMS"),
    GroupWipe("RW"),
    GroupAdded("RA");

    private final String key;

    Type(final String key) {
      this.key = key;
    }

    /**
     * Formats the string resource for a type with the given arguments; a type without a case here,
     * such as GroupShortieMessage, returns null.
     */
    public static String createMessage(final Type type, final Context context, final Object... args) {
      String result = null;

      switch (type) {
        case WhisperMessage:
          result = context.getString(R.string.whisper_message_notification, args);
          break;
        case WhisperMessageFull:
          result = context.getString(R.string.whisper_message_full_notification, args);
          break;
        case MissedCall:
          result = context.getString(R.string.user_missed_call_notification, args);
          break;
        case TuneMessage:
          result = context.getString(R.string.user_sent_tune_notification, args);
          break;
        case WhisperImageMessage:
          result = context.getString(R.string.user_sent_image_notification, args);
          break;
        case WhisperVideoMessage:
          result = context.getString(R.string.user_sent_video_notification, args);
          break;
        case TuneMessageFull:
          result = context.getString(R.string.user_sent_tune_title_notification, args);
          break;
        case VoiceNote:
          result = context.getString(R.string.user_sent_voice_note, args);
          break;
        case WiperMovieFull:
          result = context.getString(R.string.user_sent_tune_title_notification, args);
          break;
        case WiperMovie:
          result = context.getString(R.string.user_sent_movie_notification, args);
          break;
        case UserMadeScreenshot:
          result = context.getString(R.string.user_made_screenshot, args);
          break;
        case UserCallingYou:
          result = context.getString(R.string.user_calling_you, args);
          break;
        case UserJoined:
          result = context.getString(R.string.user_joined_notification, args);
          break;
        case WhisperWipe:
          result = context.getString(R.string.whisper_wipe_notification, args);
          break;
        case ReadAll:
          result = context.getString(R.string.opponent_read_all_notification, args);
          break;
        case BitcoinTransaction:
          result = context.getString(R.string.user_sent_bitcoin_notification, args);
          break;
        case BitcoinTransactionFull:
          result = context.getString(R.string.whisper_message_full_notification, args);
          break;
        case GroupMessage:
          result = context.getString(R.string.group_message_full_notification, args);
          break;
        case GroupImageMessage:
          result = context.getString(R.string.group_photo_notification, args);
          break;
        case GroupVideoMessage:
          result = context.getString(R.string.group_video_notification, args);
          break;
        case GroupVoiceNoteMessage:
          result = context.getString(R.string.group_voicenote_notification, args);
          break;
        case GroupFileMessage:
          result = context.getString(R.string.group_file_notification, args);
          break;
        case GroupLocationMessage:
          result = context.getString(R.string.group_location_notification, args);
          break;
        case GroupTuneMessage:
          result = context.getString(R.string.group_tune_notification, args);
          break;
        case GroupFilmMessage:
          result = context.getString(R.string.group_tune_notification, args);
          break;
        case GeoLocation:
          result = context.getString(R.string.user_sent_geolocation, args);
          break;
        case GroupWipe:
          result = context.getString(R.string.group_service_notification_wipe, args);
          break;
        case GroupAdded:
          result = context.getString(R.string.group_service_notification_user_added_you,
                                     args);
          break;
      }

      return result;
    }

    /**
     * Scans the constants in declaration order and returns the first one whose key matches; a key
     * that matches none throws IllegalArgumentException.
     */
    public static Type fromString(final String key) {
      for (final Type type : values()) {
        if (StringUtils2.equals(key, type.key)) {
          return type;
        }
      }

      throw new IllegalArgumentException("Unknown payload type string: " + key);
    }

    /**
     * Chooses how many payload arguments to format and from which indexes, then delegates to the
     * static createMessage. For GroupMessage it formats indexes 0, 1 and 2. An argument without a
     * value becomes unknown_user at the first position and an empty string at the others.
     */
    public final String createMessage(final Context context, final ArrayList<PayloadArgument> payloadArguments) {
      final String unknownUser = context.getString(R.string.unknown_user);

      final Type type = this;
      String messageText = null;
      final List<Object> params = new ArrayList<>();
      switch (type) {
        case WhisperMessage:
        case WhisperImageMessage:
        case WhisperVideoMessage:
        case TuneMessage:
        case BitcoinTransaction:
        case VoiceNote:
        case GeoLocation:
        case WiperMovie:
        case WhisperWipe:
        case MissedCall:
          // The list needs an element at every index read here, or get throws
          // IndexOutOfBoundsException.
          params.add(payloadArguments.get(0).valueOr(unknownUser));
          break;
        case UserMadeScreenshot:
        case UserCallingYou:
        case ReadAll:
        case UserJoined:
          // These types read the display name from index 1, not index 0.
          params.add(payloadArguments.get(1).valueOr(unknownUser));
          break;
        case WhisperMessageFull:
        case TuneMessageFull:
        case WiperMovieFull:
        case BitcoinTransactionFull:
        case GroupWipe:
        case GroupAdded:
          params.add(payloadArguments.get(0).valueOr(unknownUser));
          params.add(payloadArguments.get(1).valueOr(""));
          break;
        case GroupMessage:
          params.add(payloadArguments.get(0).valueOr(unknownUser));
          params.add(payloadArguments.get(1).valueOr(""));
          params.add(payloadArguments.get(2).valueOr(""));
          break;
        // Every group type other than GroupMessage, GroupWipe and GroupAdded ends here, and so has
        // no text.
        default:
          return null;
      }

      // The params list becomes the varargs array, so each resource's placeholders receive the
      // values in the order they were added.
      final String initialMessage = createMessage(this, context, params.toArray(new Object[params
                                                                                           .size()]));
      messageText = initialMessage;
      return messageText;
    }

    public final String getKey() {
      return key;
    }

    /**
     * Returns false only for ReadAll, UserJoined and the two types not listed, WhisperWipe and
     * MissedCall; every other type gets a heads-up notification.
     */
    public final boolean isHeadsUpNotification() {
      final Type type = this;

      boolean result = false;
      switch (type) {
        case ReadAll:
        case UserJoined:
          result = false;
          break;
        case WhisperMessage:
        case WhisperMessageFull:
        case WhisperImageMessage:
        case WhisperVideoMessage:
        case WiperMovie:
        case WiperMovieFull:
        case TuneMessage:
        case TuneMessageFull:
        case UserMadeScreenshot:
        case UserCallingYou:
        case BitcoinTransaction:
        case BitcoinTransactionFull:
        case VoiceNote:
        case GeoLocation:
        case GroupMessage:
        case GroupImageMessage:
        case GroupVideoMessage:
        case GroupFileMessage:
        case GroupLocationMessage:
        case GroupTuneMessage:
        case GroupFilmMessage:
        case GroupShortieMessage:
        case GroupVoiceNoteMessage:
        case GroupAdded:
        case GroupWipe:
          result = true;
          break;
        default:
          // Stay quiet!
      }
      return result;
    }

  }
}
