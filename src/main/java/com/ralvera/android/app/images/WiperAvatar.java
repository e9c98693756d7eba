package com.ralvera.android.app.images;

import android.net.Uri;

import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;
import com.ralvera.FlakeId;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link android.net.Uri} for avatars:
 *
 * <p><code>wiper.avatar://&lt;type&gt;/&lt;id&gt;/&lt;size&gt;</code></p>
 */
public final class WiperAvatar {
    public static final String URI_SCHEME = "wiper.avatar";

    public static final char PATH_DELIMITER = '/';
    public static final char KEY_VALUE_DELIMITER = ':';

    private final UAvatarEntityType type;
    private final FlakeId ID;
    private final UAvatarSize size;


    /**
     * original, normal and small all use the account entity type and differ only in size:
     * original, 256 px and 64 px.
     */
    public static WiperAvatar original(FlakeId ID) {
        return new WiperAvatar(UAvatarEntityType.account, ID, UAvatarSize.original);
    }

    public static WiperAvatar normal(FlakeId ID) {
        return new WiperAvatar(UAvatarEntityType.account, ID, UAvatarSize.px_256);
    }

    public static WiperAvatar small(FlakeId ID) {
        return new WiperAvatar(UAvatarEntityType.account, ID, UAvatarSize.px_64);
    }

    /**
     * Checks the scheme, and that at least two path segments exist, before parsing; any further
     * segments are ignored.
     */
    public static WiperAvatar fromUri(Uri uri) throws IllegalArgumentException {
        List<String> segments = uri.getPathSegments();

        if (!isValid(uri) || segments.size() < 2) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        // The type is the URI authority and is read with valueOf, so it must exactly match an enum
        // constant name or an IllegalArgumentException is thrown.
        UAvatarEntityType type = parseType(uri.getAuthority());
        UAvatarSize size = parseSize(segments.get(1));
        FlakeId ID = FlakeId.fromString(segments.get(0));

        return new WiperAvatar(type, ID, size);
    }

    private static UAvatarSize parseSize(String size) {
        return UAvatarSize.fromString(size);
    }

    private static UAvatarEntityType parseType(String type) {
        return UAvatarEntityType.valueOf(type);
    }

    /**
     * Only the scheme is checked, so a URI that passes here can still fail in fromUri.
     */
    public static boolean isValid(Uri uri) {
        return StringUtils.equals(uri.getScheme(), URI_SCHEME);

    }

    public Uri toUri() {
        // Builds the layout fromUri reads: the type as authority, then the ID and the size as the
        // first and second path segments.
        return Uri.parse(
                URI_SCHEME + "://" +
                this.type.toString() + PATH_DELIMITER +
                this.ID.toString()   + PATH_DELIMITER +
                this.size.toString()
                );
    }

    private WiperAvatar(UAvatarEntityType type, FlakeId ID, UAvatarSize size) {
        this.type = type;
        this.ID = ID;
        this.size = size;
    }
    public static WiperAvatar of(UAvatarEntityType type, FlakeId ID, UAvatarSize size) {
        return new WiperAvatar(type, ID, size);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof WiperAvatar)) return false;
        final WiperAvatar other = (WiperAvatar)o;
        final UAvatarEntityType thisType = this.getType();
        final UAvatarEntityType otherType = other.getType();
        if (thisType == null ? otherType != null : !thisType.equals(otherType)) return false;
        final FlakeId thisID = this.getID();
        final FlakeId otherID = other.getID();
        if (thisID == null ? otherID != null : !thisID.equals(otherID)) return false;
        final UAvatarSize thisSize = this.getSize();
        final UAvatarSize otherSize = other.getSize();
        if (thisSize == null ? otherSize != null : !thisSize.equals(otherSize)) return false;
        return true;
    }
    public FlakeId getID() {
        return this.ID;
    }
    public UAvatarSize getSize() {
        return this.size;
    }
    public UAvatarEntityType getType() {
        return this.type;
    }
    @Override
    public int hashCode() {
        // Standard 31-multiplier fold over type, ID and size with nulls counted as 0, matching the
        // fields equals compares.
        final int PRIME = 31;
        int result = 1;
        final UAvatarEntityType typeValue = this.getType();
        result = result * PRIME + (typeValue == null ? 0 : typeValue.hashCode());
        final FlakeId idValue = this.getID();
        result = result * PRIME + (idValue == null ? 0 : idValue.hashCode());
        final UAvatarSize sizeValue = this.getSize();
        result = result * PRIME + (sizeValue == null ? 0 : sizeValue.hashCode());
        return result;
    }
    @Override
    public String toString() {
        return "WiperAvatar(type=" + this.getType() + ", ID=" + this.getID() + ", size=" + this.getSize() + ")";
    }
}
