/*
 * Immutable outgoing message payload built through a Lombok builder. The constructor replaces each
 * null argument with an empty value. It then rejects a message left with no text, attachments,
 * media, transactions or location.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.client.media.MediaItem;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;

@ToString
@EqualsAndHashCode
@Getter
public final class NewMessage {
    final String text;
    final List<AttachmentFile> attachments;
    final Collection<MediaItem> media;
    final Collection<Transaction2> transactions;
    final Optional<GeoLocation2> location;

    public static class Builder {
        String text;
        List<AttachmentFile> attachments;
        Collection<MediaItem> media;
        Collection<Transaction2> transactions;
        GeoLocation2 location;
    }

    @lombok.Builder(builderClassName = "Builder")
    protected NewMessage(String text, List<AttachmentFile> attachments, Collection<MediaItem> media,
                         Collection<Transaction2> transactions, GeoLocation2 location) {
        this.text = StringUtils2.nullToEmpty(text);
        this.attachments = ObjectUtils.defaultIfNull(attachments, Collections.<AttachmentFile>emptyList());
        this.media = ObjectUtils.defaultIfNull(media, Collections.<MediaItem>emptySet());
        this.transactions = ObjectUtils.defaultIfNull(transactions, Collections.<Transaction2>emptySet());
        this.location = Optional.fromNullable(location);

        // Check that at least something is attached
        if (StringUtils2.isEmpty(this.text) && this.attachments.isEmpty()
                && this.media.isEmpty() && this.transactions.isEmpty() && !this.location.isPresent()) {
            // For example, a builder given only a location passes, while one given nothing, or
            // only empty collections, throws.
            throw new IllegalArgumentException("Message should have at least one of text, attachments, " +
                    "media, btc transactions or location");
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public final String getFormattedText() {
        // The text is trimmed before linkify, so surrounding whitespace never reaches the
        // formatter.
        return TextFormatter.linkify(StringUtils2.trim(text));
    }
}
