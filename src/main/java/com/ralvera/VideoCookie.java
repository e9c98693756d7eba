/*
 * Database row holding the CloudFront signed-cookie parts (policy, signature and key pair ID) and
 * the expiry for one movie, keyed by that movie's ID. cookieTransform builds a row from an
 * access-key response, composeCookieHeader turns a row into the Cookie request header, and
 * mergeUpdate folds another row's values into this one. Lombok's @Data supplies the accessors the
 * other methods use.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.ralvera.GetAccessKey.AccessKey;
import com.ralvera.GetAccessKey.GetAccessKeyResult;
import com.ralvera.core.db.persister.EpochTimestampPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Map;

import javax.annotation.Nonnull;

import lombok.Data;

import static com.ralvera.Checks.checkNotNull;
import static com.ralvera.MergeUtils.mergeValue;

@DatabaseTable(tableName = "video_cookie")
@Data
public class VideoCookie implements Mergeable<Long, VideoCookie> {
    public static final String COOKIE_NAME_POLICY = "CloudFront-Policy";
    public static final String COOKIE_NAME_SIGNATURE = "CloudFront-Signature";
    public static final String COOKIE_NAME_ACCESS_KEY = "CloudFront-Key-Pair-Id";

    /**
     * Every part of the access key goes through checkNotNull, so a cookie is built only when the
     * key, policy, key ID, signature and expiry are all present; the movie ID comes from the
     * caller.
     */
    public static final BinaryFunction<GetAccessKeyResult, Long, VideoCookie> cookieTransform = new BinaryFunction<GetAccessKeyResult, Long, VideoCookie>() {
        @Override
        public VideoCookie apply2(GetAccessKeyResult result, Long movieID) {
            final AccessKey key = checkNotNull( result.getAccessKey() );
            final VideoCookie cookie = new VideoCookie();
            cookie.setMovieID(movieID);
            cookie.setPolicy( checkNotNull(key.getPolicy()) );
            cookie.setAccessKey( checkNotNull(key.getAccessKeyID()) );
            cookie.setSignature( checkNotNull(key.getSignature()) );
            cookie.setExpirationTime( checkNotNull( key.getExpirationTime() ) );
            return cookie;
        }
    };

    public static final Function<VideoCookie, Long> getID = new Function<VideoCookie, Long>() {
        @Override
        public Long apply(@Nonnull VideoCookie cookie) {
            return cookie.getID();
        }
    };

    public static final Function<VideoCookie, Map<String, String>> composeCookieHeader = new Function<VideoCookie, Map<String, String>>() {
        @Override
        public Map<String, String> apply(@Nonnull VideoCookie cookie) {
            return cookie.composeCookieHeader();
        }
    };

    @DatabaseField(id = true, columnName = "id")
    private long movieID;

    @DatabaseField(columnName = "policy")
    private String policy;

    @DatabaseField(columnName = "singature")
    private String signature;

    @DatabaseField(columnName = "access_key")
    private String accessKey;

    @DatabaseField(persisterClass = EpochTimestampPersister.class, columnName = "expired")
    private UnixTime expirationTime;

    /**
     * Joins the three name=value pairs with semicolons and no spaces, giving one map entry such as
     * Cookie -> CloudFront-Policy=P;CloudFront-Signature=S;CloudFront-Key-Pair-Id=K; the expiry is
     * not part of the header.
     */
    public Map<String, String> composeCookieHeader() {
        String cookieHeader = VideoCookie.COOKIE_NAME_POLICY  + "=" + getPolicy()     + ";" +
                              VideoCookie.COOKIE_NAME_SIGNATURE + "=" + getSignature()  + ";" +
                              VideoCookie.COOKIE_NAME_ACCESS_KEY + "=" + getAccessKey();
        return ImmutableMap.of("Cookie", cookieHeader);
    }

    @Override
    public Long getID() {
        return movieID;
    }

    @Override
    public VideoCookie mergeUpdate(VideoCookie other) {
        this.setAccessKey( mergeValue(getAccessKey(), other.getAccessKey()) );
        this.setPolicy( mergeValue(getPolicy(), other.getPolicy()) );
        this.setSignature( mergeValue(getSignature(), other.getSignature()) );
        this.setExpirationTime( mergeValue(getExpirationTime(), other.getExpirationTime()) );
        return this;
    }
}
