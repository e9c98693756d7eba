/*
 * Feeds a room's messages to a list with sticky headers. ITEMS_FUNCTION turns the RoomChat into
 * rows: it sorts the messages by timestamp, then by ID, and MessageToItemsFunction expands each
 * message into one or more MessageItem rows. getItemViewType maps each row to an integer view
 * type, and getView hands drawing to GroupMessageBinder. Header views and IDs come from
 * ItemIdHelper. The view type numbering must stay in step with the types GroupMessageBinder counts
 * and draws.
 */
package com.ralvera;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import com.google.common.base.Function;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.ralvera.android.ui.chat.cell.ChatMessageBaseView;
import com.ralvera.android.ui.groups.adapter.GroupMessagePieceViewBinder;
import com.ralvera.client.groupchat.message.RoomMessage;

import java.util.Comparator;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupMessageAdapter extends ObservableListAdapter<ContentSource, RoomChat> implements StickyListHeadersAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(GroupMessageAdapter.class);

    private static final Comparator<RoomMessage> MESSAGE_COMPARATOR = new RoomMessageComparator();
    /**
     * Wrapping the comparator in a Guava Ordering gives immutableSortedCopy, which ITEMS_FUNCTION
     * uses.
     */
    private static final Ordering<RoomMessage> MESSAGE_ORDERING = Ordering.from(MESSAGE_COMPARATOR);

    private static final Function<RoomChat, ImmutableList<? extends ContentSource>> ITEMS_FUNCTION =
            new Function<RoomChat, ImmutableList<? extends ContentSource>>() {
                @Override
                public final ImmutableList<? extends ContentSource> apply(@Nonnull final RoomChat input) {
                    // Sorts a copy of the room's messages into ascending timestamp order; messages
                    // with equal timestamps are ordered by ID, so the row order does not depend on
                    // the room's iteration order.
                    final ImmutableList<RoomMessage> sortedLog = MESSAGE_ORDERING.immutableSortedCopy(input);

                    // Flattening keeps message order and keeps each message's rows adjacent; for
                    // example, a message with text and an attachment becomes two consecutive rows.
                    return ImmutableList.copyOf(CollectionUtils2.flatMap(sortedLog,
                            MessageToItemsFunction.INSTANCE));
                }
            };

    private final RoomChat group;
    private final GroupMessageBinder messageBinder;

    /**
     * Created with a reference to this adapter; both getHeaderView and getHeaderId delegate to it.
     */
    private final ItemIdHelper itemIdHelper = ItemIdHelper.create(this);

    protected GroupMessageAdapter(RoomChat group, WiperClient2 client, ChatMessageBaseView.FileLoaderFactory fileLoaderFactory) {
        super(group, ITEMS_FUNCTION);
        this.group = group;
        messageBinder = new GroupMessageBinder(group, client, fileLoaderFactory);
        // An empty room skips the initial load.
        if (group.getItemCount() > 0) {
            load(group);
        }
    }

    @Override
    public final View getHeaderView(final int position, final View convertView, final ViewGroup parent) {
        return itemIdHelper.getView(position, convertView, parent);
    }

    public final Optional<RoomMessage> getRoomMessage(final int position) {
        final ContentSource item = getItem(position);
        // OptionalUtils.ofType keeps only MessageItem rows before reading their message, so other
        // rows, such as headers, are expected to give absent.
        return OptionalUtils.ofType(item, MessageItem.class).transform(MessageItem.MESSAGE_GETTER);
    }

    public final boolean hasMore() {
        return group.hasOlder();
    }

    @Override
    public final long getHeaderId(final int position) {
        return itemIdHelper.getItemId(position);
    }

    @Override
    public int getItemViewType(final int position) {
        // Stays -1 only for rows that are neither HeaderItem nor MessageItem.
        int viewType = -1;

        final ContentSource contentItem = getItem(position);
        if (contentItem instanceof HeaderItem) {
            // Header rows take type 0, which is why every message type below is shifted by one.
            viewType = 0;
        } else if (contentItem instanceof MessageItem) {
            final RoomMessage message = ((MessageItem) contentItem).message;
            final RoomMessage.Type messageType = message.getType();

            final int payloadViewType;
            if (messageType == RoomMessage.Type.service) {
                payloadViewType = GroupMessagePieceViewBinder.ViewType.serviceMessage.ordinal();
            } else if (messageType == RoomMessage.Type.user) {
                // Each payload type maps to a pair of ViewType constants, and message.isIncoming()
                // picks which of the pair is used.
                switch (message.getPayloadType()) {
                    case text: {
                        payloadViewType = message.isIncoming() ?
                                GroupMessagePieceViewBinder.ViewType.textOutgoing.ordinal() :
                                GroupMessagePieceViewBinder.ViewType.textIncoming.ordinal();
                        break;
                    } case video :
                      case shortie :
                      // Video, shortie and image payloads share the image view types.
                      case image : {
                        payloadViewType = message.isIncoming() ?
                                GroupMessagePieceViewBinder.ViewType.imageOutgoing.ordinal() :
                                GroupMessagePieceViewBinder.ViewType.imageIncoming.ordinal();
                        break;
                    }
                    case voice_note: {
                        payloadViewType = message.isIncoming() ?
                                GroupMessagePieceViewBinder.ViewType.voiceNoteOutgoing.ordinal() :
                                GroupMessagePieceViewBinder.ViewType.voiceNoteIncoming.ordinal();
                        break;
                    } case wiper_film:
                      case youtube: {
                        payloadViewType = message.isIncoming() ?
                                GroupMessagePieceViewBinder.ViewType.mediaOutgoing.ordinal() :
                                GroupMessagePieceViewBinder.ViewType.mediaIncoming.ordinal();
                        break;
                    } case location: {
                        payloadViewType = message.isIncoming() ?
                                GroupMessagePieceViewBinder.ViewType.locationOutgoing.ordinal() :
                                GroupMessagePieceViewBinder.ViewType.locationIncoming.ordinal();
                        break;
                    } case file : {
                        // File payloads use the image view types when the attachment passes
                        // GroupMessagePieceViewBinder.attachmentFilter, and the file view types
                        // otherwise.
                        final Optional<Attachment> fileAttachment = message.getAttachment();

                        final boolean isImageFile = OptionalUtils.filterOptional(fileAttachment, GroupMessagePieceViewBinder.attachmentFilter).isPresent();

                        if (isImageFile) {
                            payloadViewType = message.isIncoming() ?
                                    GroupMessagePieceViewBinder.ViewType.imageOutgoing.ordinal() :
                                    GroupMessagePieceViewBinder.ViewType.imageIncoming.ordinal();
                        } else {
                            payloadViewType = message.isIncoming() ?
                                    GroupMessagePieceViewBinder.ViewType.fileOutgoing.ordinal() :
                                    GroupMessagePieceViewBinder.ViewType.fileIncoming.ordinal();
                        }
                        break;
                    } default: {
                        // Any payload type not listed above throws here instead of returning a
                        // view type.
                        throw Exceptions.unsupported("Unsupported content type " + message.getPayloadType());
                    }
                }
            } else {
                GroupMessagePieceViewBinder.logger.error("Unable to get view type, unknown message type: {}", messageType);
                payloadViewType = -1;
            }
            // The result is the ViewType ordinal plus one; for example, ordinal 3 becomes view
            // type 4. Reordering the ViewType enum therefore changes every view type number.
            viewType = payloadViewType + 1; // 0 is occupied by the header
        }

        return viewType;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final ContentSource contentItem = getItem(position);

        // Every row kind is passed with the recycled view to GroupMessageBinder.getPieceView,
        // which produces the row's view.
        return messageBinder.getPieceView(contentItem, convertView, parent);
    }


    @Override
    public int getViewTypeCount() {
        // Per the ListAdapter contract, this count must exceed every value getItemViewType
        // returns, from 0 for headers up to the highest ViewType ordinal plus one.
        return this.messageBinder.getViewTypeCount();
    }

}
