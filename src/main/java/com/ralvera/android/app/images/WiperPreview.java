package com.ralvera.android.app.images;

import android.net.Uri;

import com.ralvera.AccountId;
import com.ralvera.FlakeId;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link android.net.Uri} for the preview image of a message's attachment:
 *
 * <p><code>wiper.attachment://&lt;type&gt;:&lt;owner&gt;/&lt;message&gt;/&lt;attachment&gt;/&lt;preview&gt;</code></p>
 *
 * The owner is the opponent's account of a chat or the room of a group message.
 */
public final class WiperPreview {
    public static final String URI_SCHEME = "wiper.attachment";

    public enum Type { chat, room }

    public final Type type;
    public final String ownerId;
    public final String messageId;
    public final String attachmentId;
    public final String previewId;

    public static WiperPreview create(AccountId sender, FlakeId messageId, FlakeId attachmentId, FlakeId previewId) {
        return new WiperPreview(Type.chat, String.valueOf(sender), String.valueOf(messageId),
                String.valueOf(attachmentId), String.valueOf(previewId));
    }

    /** A group message's preview; the message is its id, or its local id before it has one. */
    public static WiperPreview create(FlakeId roomId, Object messageId, FlakeId attachmentId, FlakeId previewId) {
        return new WiperPreview(Type.room, String.valueOf(roomId), String.valueOf(messageId),
                String.valueOf(attachmentId), String.valueOf(previewId));
    }

    public static boolean isPreviewUri(Uri uri) {
        return StringUtils.equals(uri.getScheme(), URI_SCHEME);
    }

    public static WiperPreview fromUri(Uri uri) throws IllegalArgumentException {
        List<String> segments = uri.getPathSegments();
        String[] owner = StringUtils.split(uri.getAuthority(), ':');
        if (!isPreviewUri(uri) || segments.size() < 3 || owner == null || owner.length != 2) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        return new WiperPreview(Type.valueOf(owner[0]), owner[1], segments.get(0), segments.get(1), segments.get(2));
    }

    /** Inverse of fromUri. */
    public Uri toUri() {
        return Uri.parse(URI_SCHEME + "://" + type + ':' + ownerId + '/' + messageId + '/' + attachmentId + '/' + previewId);
    }

    private WiperPreview(Type type, String ownerId, String messageId, String attachmentId, String previewId) {
        this.type = type;
        this.ownerId = ownerId;
        this.messageId = messageId;
        this.attachmentId = attachmentId;
        this.previewId = previewId;
    }

    @Override
    public String toString() {
        return toUri().toString();
    }
}
