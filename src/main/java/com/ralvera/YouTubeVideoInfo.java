/*
 * Pairs a video's duration in seconds with an optional stream URI and builds it from two kinds of
 * payload. parse reads a form-encoded payload: length_seconds gives the duration, and the url key
 * inside url_encoded_fmt_stream_map gives the URI. parseVideoInfos reads a JSON videos response
 * into a map from video ID to an info that carries only the duration, converted from an ISO 8601
 * duration string. Equality, hash code and text form cover both fields.
 */
package com.ralvera;

import org.apache.commons.lang3.StringUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class YouTubeVideoInfo {
    private static final Logger LOG = LoggerFactory.getLogger(YouTubeVideoInfo.class);

    private YouTubeVideoInfo(int duration, String uri) {
        this.duration = duration;
        this.uri = uri;
    }

    public static YouTubeVideoInfo create(int duration, String uri) {
        return new YouTubeVideoInfo(duration, uri);
    }

    /**
     * Missing keys leave the defaults: no length_seconds means 0 seconds, and no stream map or url
     * means a null URI. A non-numeric length_seconds throws NumberFormatException. Example:
     * "length_seconds=90&x=1" gives duration 90 and a null URI.
     */
    public static YouTubeVideoInfo parse(String payload) {
        Map<String, String> data = parseQueryParams(payload);
        int seconds = 0;
        if (data.containsKey("length_seconds"))
            seconds = Integer.valueOf(data.get("length_seconds"));

        String uri = null;
        if (data.containsKey("url_encoded_fmt_stream_map")) {
            // The decoded stream map is parsed again with the same rules. data is replaced, so the
            // url lookup sees only the inner keys.
            data = parseQueryParams(data.get("url_encoded_fmt_stream_map"));
            if (data.containsKey("url"))
                uri = data.get("url");
        }

        return YouTubeVideoInfo.create(seconds, uri);
    }

    /**
     * For each item, the text after "PT" is scanned for H, M and S in that order. For each letter
     * found, the number before it is converted to seconds and added, and the text is cut just past
     * the letter. Example: "PT1H2M3S" gives 3600 + 120 + 3 = 3723, and "PT45S" gives 45. The total
     * is narrowed to int.
     */
    private static Map<String, YouTubeVideoInfo> parseDurations(JSONArray items) throws JSONException {
        Map<String, YouTubeVideoInfo> durations = Maps.newHashMapWithExpectedSize(items.length());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("id");

            String totalDurationString = item.getJSONObject("contentDetails").getString("duration");
            String durationIsoStr = StringUtils.substringAfter(totalDurationString, "PT");

            long result = 0;
            List<Pair<String, TimeUnit>> keys =
                    ImmutableList.<Pair<String, TimeUnit>>of(ImmutablePair.of("H", TimeUnit.HOURS),
                            ImmutablePair.of("M", TimeUnit.MINUTES), ImmutablePair.of("S", TimeUnit.SECONDS));
            for (Pair<String, TimeUnit> time : keys) {
                int pos = StringUtils.indexOf(durationIsoStr, time.getKey());
                if (pos != -1) {
                    String valString = StringUtils.left(durationIsoStr, pos);
                    long val = Long.parseLong(valString);

                    result += time.getValue().toSeconds(val);
                    durationIsoStr = StringUtils.substring(durationIsoStr, pos + 1);
                }
            }
            // Text left over after the H, M and S steps fails this check instead of producing a
            // partial duration.
            Preconditions.checkArgument(StringUtils.isEmpty(durationIsoStr));

            // Only the duration is known here, so the URI is null. A later item with the same ID
            // replaces an earlier one.
            durations.put(id, create((int) result, null));
        }

        return durations;
    }

    /**
     * A JSONException from malformed text or a missing items array is rethrown unchanged but
     * unchecked. Errors in duration text are not caught here.
     */
    public static Map<String, YouTubeVideoInfo> parseVideoInfos(String payload) {
        try {
            JSONObject jObject = new JSONObject(payload);
            JSONArray items = jObject.getJSONArray("items");

            return parseDurations(items);
        } catch (JSONException e) {
            throw YouTubeVideoInfo.<RuntimeException>sneakyThrow(e);
        }
    }

    @Deprecated
    private static Map<String, String> parseQueryParams(String query) {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap();
        for (String param : params) {
            String[] keyVal = param.split("=");
            if (keyVal.length >= 2)
                try {
                    map.put(keyVal[0], URLDecoder.decode(keyVal[1], "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    LOG.error("parseDataURI failure {}", e);
                }
        }

        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof YouTubeVideoInfo)) return false;
        YouTubeVideoInfo other = (YouTubeVideoInfo) o;

        if (this.duration != other.duration) return false;
        if (this.uri == null ? other.uri != null : !this.uri.equals(other.uri)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Example: duration 90 with a null URI gives (59 + 90) * 59 + 43 = 8834.
        result = result * PRIME + this.duration;
        final Object $uri = this.uri;
        result = result * PRIME + ($uri == null ? 43 : $uri.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "YouTubeVideoInfo(" + "duration=" + this.duration + ", uri=" + this.uri + ")";
    }

    // Rethrows the original exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final int duration;
    public final String uri;
}
