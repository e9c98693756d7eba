/*
 * Expands one room message into the ordered rows that the group chat list shows, one MessageItem
 * per part of the message.
 */
package com.ralvera;

import com.google.common.base.Function;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.ralvera.client.groupchat.message.RoomMessage;

import java.util.Collections;

public final class MessageToItemsFunction implements Function<RoomMessage, Iterable<MessageItem>> {
    public static Function<RoomMessage, Iterable<MessageItem>> INSTANCE = new MessageToItemsFunction();

    private MessageToItemsFunction() {}

    @Override
    public final Iterable<MessageItem> apply(final RoomMessage message) {
        final Iterable<MessageItem> items;

        // A service message always becomes exactly one row with a null payload.
        if (message.getType() == RoomMessage.Type.service) {
            final MessageItem messageItem = MessageItem.of(message, null);
            items = Collections.singleton(messageItem);
        } else {
            final Function<Object, MessageItem> toItem = FunctionCombinators.bindFirst(MessageItem.FACTORY, message);

            // The text is parsed as HTML, with null treated as empty; markup that renders to
            // nothing, such as an empty bold tag, produces no text row.
            final Spanned processedText = Html.fromHtml(StringUtils2.nullToEmpty(message.getText()));
            final boolean hasText = !TextUtils.isEmpty(processedText);
            final Iterable<MessageItem> texts = hasText
                    ? Collections.singleton(MessageItem.of(message, processedText))
                    : Collections.<MessageItem>emptyList();

            // Each optional part adds zero or one row.
            final Iterable<MessageItem> attachmentItems = message.getAttachment().transform(toItem).asSet();
            final Iterable<MessageItem> mediaItems = message.getMediaItem().transform(toItem).asSet();
            final Iterable<MessageItem> locationItems = message.getLocation().transform(toItem).asSet();

            // The fixed order of text, attachment, media and location sets the row order within a
            // message. A user message with none of these parts produces no rows.
            items = CollectionUtils.concat(texts, attachmentItems, mediaItems, locationItems);
        }
        return items;
    }
}
