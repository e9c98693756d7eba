/*
 * Mutable JSON metadata with four fixed properties and a map that captures every other JSON
 * property, so unknown keys survive deserialization and are written back out. NON_DEFAULT leaves
 * out zero width, height and duration. The purpose string follows its own NON_EMPTY rule instead.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class MetaInfo {
    @JsonProperty("width") public int width;
    @JsonProperty("height") public int height;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("purpose") public String purpose;

    @JsonProperty("duration") public long duration;


    /**
     * ConcurrentHashMap rejects null keys and values, which is why putExtra filters both.
     */
    @JsonIgnore private final ConcurrentHashMap<String, Object> extra = new ConcurrentHashMap<String, Object>();


    public final boolean isVoiceNote() {
        return StringUtils2.equals(purpose, "voiceNote");
    }

    @JsonAnyGetter
    public Map<String, Object> getExtra() {
        // Returns a copy, so changes made by callers never reach the stored map.
        return new HashMap<String, Object>(extra);
    }

    @JsonAnySetter
    public void putExtra(final String key, final Object value) {
        // A null key is ignored. A null value removes the key instead of storing it, so {"x":null}
        // clears x.
        if (key != null) {
            if (value == null) {
                extra.remove(key);
            } else {
                extra.put(key, value);
            }
        }
    }

    @Override
    public String toString() {
        return "TMetaInfo(width=" + width + ", height=" + height + ", purpose=" + purpose + ", duration=" + duration
                + ", extraMap=" + extra + ")";
    }
}
