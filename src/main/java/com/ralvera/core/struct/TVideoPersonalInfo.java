/*
 * Holds one user's state for a video: an impression and a playback position. Any other JSON
 * property is caught by the any-setter into a concurrent map and written back out by the
 * any-getter. Unknown fields therefore survive a deserialize-then-serialize round trip.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import com.google.common.base.Function;

@ToString
@EqualsAndHashCode
public class TVideoPersonalInfo {
    /**
     * ConcurrentHashMap rejects null keys and values, which is why putExtra filters them.
     */
    private final ConcurrentHashMap<String, Object> extraMap = new ConcurrentHashMap<>();

    public static enum Impression {
        like,
        dislike,
        reset;
    }

    @JsonAnyGetter
    public Map<String, Object> getExtra() {
        // Returns a copy, so callers can change the result without touching the stored extras.
        return Maps.newHashMap(extraMap);
    }

    @JsonAnySetter
    public void putExtra(String key, Object value) {
        // A null key is dropped silently instead of reaching the map, which would throw.
        if (key == null) {
            return;
        }
        // A null value removes the key, so sending null for a property clears it.
        if (value == null) {
            extraMap.remove(key);
        } else {
            extraMap.put(key, value);
        }
    }

    public static final Function<TVideoPersonalInfo, Optional<Long>> currentPositionExtractor = new Function<TVideoPersonalInfo, Optional<Long>>() {
        @Override
        public Optional<Long> apply(@Nonnull TVideoPersonalInfo tVideoPersonalInfo) {
            // Absent when no position has been set.
            return Optional.fromNullable(tVideoPersonalInfo.currentPosition);
        }
    };


    @JsonProperty("impression")
    public Impression impression;

    @JsonProperty("current_position")
    public Long currentPosition;

    /**
     * False for reset and for an unset impression, as is isDisliked.
     */
    public final boolean isLiked() { return impression == Impression.like; }

    public final boolean isDisliked() { return impression == Impression.dislike; }
}
