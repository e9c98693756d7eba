package com.ralvera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.ui.chat.adapter.ChatMessagePiece;
import com.ralvera.android.ui.chat.cell.ChatBubbleView;
import com.ralvera.android.ui.chat.cell.ChatMessageBaseView;
import com.ralvera.android.ui.chat.cell.ChatMessageBitcoinView;
import com.ralvera.android.ui.chat.cell.ChatMessageCallView;
import com.ralvera.android.ui.chat.cell.ChatMessageFileView;
import com.ralvera.android.ui.chat.cell.ChatMessageGeolocView;
import com.ralvera.android.ui.chat.cell.ChatMessageImageView;
import com.ralvera.android.ui.chat.cell.ChatMessageMediaView;
import com.ralvera.android.ui.chat.cell.ChatMessageTextView;
import com.ralvera.android.ui.chat.cell.ChatMessageVoiceNoteView;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.observers.Observer;

import java.util.Calendar;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The rows of a direct chat: each message, oldest first, split into pieces (its text, each
 * attachment, its call record, each media item, each payment, its location), each piece shown by
 * the cell of its kind, left or right by who sent it, under a sticky header with the day. The list
 * follows the chat: every change of the chat rebuilds the rows (on the main thread).
 */
public abstract class BaseChatAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private static final ChatMessagePiece.DataType[] TYPES = ChatMessagePiece.DataType.values();
    /** View types: two (incoming, outgoing) per piece kind, plus voice notes (attachments). */
    private static final int VOICE_NOTE_TYPE = TYPES.length;

    protected final Chat chat;
    protected final ChatDataSource dataSource;
    protected final ChatMessageBaseView.FileLoaderFactory fileLoaderFactory;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private ImmutableList<ChatMessagePiece> pieces = ImmutableList.of();
    private final Observer<Chat> chatObserver = new Observer<Chat>() {
        @Override
        public void handleUpdate(final Chat changed) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    };

    protected BaseChatAdapter(final Chat chat, final ChatDataSource dataSource,
                              final ChatMessageBaseView.FileLoaderFactory fileLoaderFactory) {
        this.chat = Preconditions.checkNotNull(chat);
        this.dataSource = dataSource;
        this.fileLoaderFactory = Preconditions.checkNotNull(fileLoaderFactory);
        chat.addObserver(chatObserver);
        refresh();
    }

    /** Rebuilds the rows from the chat's messages. */
    public final void refresh() {
        final ImmutableList.Builder<ChatMessagePiece> rows = ImmutableList.builder();
        for (int i = 0; i < chat.getItemCount(); i++) {
            final StoredChatMessage message = chat.getItem(i);
            if (message != null) {
                rows.addAll(piecesOf(message));
            }
        }
        pieces = rows.build();
        notifyDataSetChanged();
    }

    static ImmutableList<ChatMessagePiece> piecesOf(final StoredChatMessage message) {
        final ImmutableList.Builder<ChatMessagePiece> rows = ImmutableList.builder();
        // a text row only for text that shows: a payment's message carries an empty XHTML body
        if (StringUtils2.isNotEmpty(message.getText()) && StringUtils2.isNotEmpty(Html.fromHtml(message.getText()))) {
            rows.add(ChatMessagePiece.create(message, message.getText()));
        }
        for (final Attachment attachment : message.getAttachments()) {
            rows.add(ChatMessagePiece.create(message, attachment));
        }
        if (message.getCallRecord() != null) {
            rows.add(ChatMessagePiece.create(message, message.getCallRecord()));
        }
        for (final MediaItem item : message.getMedia()) {
            rows.add(ChatMessagePiece.create(message, item));
        }
        for (final Transaction2 payment : message.getTransactions()) {
            rows.add(ChatMessagePiece.create(message, payment));
        }
        for (final GeoLocation2 location : message.getLocation().asSet()) {
            rows.add(ChatMessagePiece.create(message, location));
        }
        return rows.build();
    }

    /** There are older messages on the server than the chat holds. */
    public final boolean hasMoreHistory() {
        return chat.isDirty();
    }

    @Override
    public final int getCount() {
        return pieces.size();
    }

    @Override
    public final ChatMessagePiece getItem(final int position) {
        return pieces.get(position);
    }

    @Override
    public final long getItemId(final int position) {
        return position;
    }

    /** The message the row belongs to; absent outside the list. */
    public final Optional<StoredChatMessage> getMessageAt(final int position) {
        return position >= 0 && position < pieces.size()
                ? Optional.of(pieces.get(position).message) : Optional.<StoredChatMessage>absent();
    }

    /** Same as {@link #getMessageAt(int)}. */
    public final Optional<StoredChatMessage> getMessage(final int position) {
        return getMessageAt(position);
    }

    /** The message is this user's (ChatMessage.isIncoming() is true for one's own messages). */
    static boolean isOutgoing(final StoredChatMessage message) {
        return message.isIncoming();
    }

    static boolean isVoiceNote(final ChatMessagePiece piece) {
        return piece.type == ChatMessagePiece.DataType.Attachment && ((Attachment) piece.data).isVoiceNote();
    }

    static boolean isImage(final ChatMessagePiece piece) {
        return piece.type == ChatMessagePiece.DataType.Attachment
                && Attachment.HAS_PREVIEWS.apply((Attachment) piece.data);
    }

    @Override
    public int getViewTypeCount() {
        return 2 * (TYPES.length + 2);
    }

    @Override
    public int getItemViewType(final int position) {
        final ChatMessagePiece piece = pieces.get(position);
        final int kind = isVoiceNote(piece) ? VOICE_NOTE_TYPE : isImage(piece) ? VOICE_NOTE_TYPE + 1 : piece.type.ordinal();
        return 2 * kind + (isOutgoing(piece.message) ? 1 : 0);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final ChatMessagePiece piece = pieces.get(position);
        final boolean outgoing = isOutgoing(piece.message);
        final Context context = parent.getContext();
        switch (piece.type) {
            case TextMessage: {
                final ChatMessageTextView view = convertView instanceof ChatMessageTextView
                        ? (ChatMessageTextView) convertView : new ChatMessageTextView(context, outgoing);
                view.bindMessage(piece.message, parent.getWidth());
                return view;
            }
            case Attachment: {
                final Attachment attachment = (Attachment) piece.data;
                if (isVoiceNote(piece)) {
                    final ChatMessageVoiceNoteView view = convertView instanceof ChatMessageVoiceNoteView
                            ? (ChatMessageVoiceNoteView) convertView : new ChatMessageVoiceNoteView(context, outgoing);
                    view.bind(piece.message, attachment);
                    return view;
                } else if (isImage(piece)) {
                    final ChatMessageImageView view = convertView instanceof ChatMessageImageView
                            ? (ChatMessageImageView) convertView
                            : new ChatMessageImageView(context, outgoing, fileLoaderFactory, PLACEHOLDER);
                    view.bindMessage(piece.message, attachment);
                    return view;
                } else {
                    final ChatMessageFileView view = convertView instanceof ChatMessageFileView
                            ? (ChatMessageFileView) convertView : new ChatMessageFileView(context, outgoing, fileLoaderFactory);
                    view.bindMessage(piece.message, attachment);
                    return view;
                }
            }
            case CallRecord: {
                final ChatMessageCallView view = convertView instanceof ChatMessageCallView
                        ? (ChatMessageCallView) convertView : new ChatMessageCallView(context, outgoing);
                view.bindMessage(piece.message, chat.getOpponentID());
                return view;
            }
            case Media: {
                final ChatMessageMediaView view = convertView instanceof ChatMessageMediaView
                        ? (ChatMessageMediaView) convertView : new ChatMessageMediaView(context, outgoing);
                view.bindMessage(piece.message, (MediaItem) piece.data);
                return view;
            }
            case Bitcoin: {
                final ChatMessageBitcoinView view = convertView instanceof ChatMessageBitcoinView
                        ? (ChatMessageBitcoinView) convertView : new ChatMessageBitcoinView(context, outgoing);
                view.bindMessage(piece.message, outgoing);
                return view;
            }
            case Geoloc:
            default: {
                @SuppressWarnings("unchecked")
                final ChatMessageGeolocView<FlakeId, StoredChatMessage> view = convertView instanceof ChatMessageGeolocView
                        ? (ChatMessageGeolocView<FlakeId, StoredChatMessage>) convertView
                        : new ChatMessageGeolocView<FlakeId, StoredChatMessage>(context, outgoing, true);
                view.bindMessage(piece.message, piece.message.getSenderID(), (GeoLocation2) piece.data);
                return view;
            }
        }
    }

    // Sticky day headers

    @Override
    public final View getHeaderView(final int position, final View convertView, final ViewGroup parent) {
        final ChatBubbleView view = convertView instanceof ChatBubbleView
                ? (ChatBubbleView) convertView : ChatBubbleView.create(parent.getContext());
        view.setDate(pieces.get(position).message.getTimestamp());
        return view;
    }

    /** The day (local time) of the row's message. */
    @Override
    public final long getHeaderId(final int position) {
        final Timestamp time = pieces.get(position).message.getTimestamp();
        if (time == null) {
            return 0;
        }
        final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(time.millis);
        return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
    }

    /** The list's view goes away: stop following the chat. */
    public void onDetachView() {
        chat.removeObserver(chatObserver);
    }

    /** Stops following the chat (the screen is closed). */
    public final void release() {
        onDetachView();
    }

    /** The placeholder shown while an image loads: an empty (transparent) frame. */
    private static final Supplier<Drawable> PLACEHOLDER = new Supplier<Drawable>() {
        @Override
        public Drawable get() {
            return new ColorDrawable(Color.TRANSPARENT);
        }
    };
}
