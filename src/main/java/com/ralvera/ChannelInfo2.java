/*
 * Parses a JSON response into a flat list of playlist IDs, taken from each item's
 * contentDetails.playlists array in item order and then array order. parse builds the object
 * through the private constructor. A JSONException from malformed text or a missing items array is
 * rethrown unchanged but unchecked. Equality, hash code and text form depend only on that list.
 */
package com.ralvera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChannelInfo2 {
    private static final Logger LOG = LoggerFactory.getLogger(ChannelInfo2.class);

    private ChannelInfo2(List<String> playlistIds) {
        playListsIDs = playlistIds;
    }

    public static ChannelInfo2 parse(String payload) {
        try {
            JSONObject responseObject = new JSONObject(payload);
            return new ChannelInfo2(parsePlaylistIds(responseObject));
        } catch (JSONException e) {
            throw ChannelInfo2.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Items without contentDetails, or whose contentDetails has no playlists, add nothing, so a
     * non-empty items array can still yield an empty list. An empty items array yields an
     * immutable empty list; otherwise the result is a mutable ArrayList. Example: items
     * [{contentDetails:{playlists:["a","b"]}}, {}] give [a, b].
     */
    private static List<String> parsePlaylistIds(JSONObject responseObject) throws JSONException {
        List<String> playListsIDs = null;
        JSONArray jItems = responseObject.getJSONArray("items");
        if (jItems != null && jItems.length() > 0) {
            playListsIDs = new ArrayList();
            for (int i = 0; i < jItems.length(); i++) {
                JSONObject jItem = jItems.getJSONObject(i);
                if (jItem.has("contentDetails")) {
                    JSONObject contentDetails = jItem.getJSONObject("contentDetails");
                    if (contentDetails.has("playlists")) {
                        JSONArray playlists = contentDetails.getJSONArray("playlists");
                        for (int j = 0; j < playlists.length(); j++) {
                            playListsIDs.add(playlists.getString(j));
                        }
                    }
                }
            }
        } else {
            playListsIDs = Collections.emptyList();
        }

        return playListsIDs;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ChannelInfo2)) return false;
        ChannelInfo2 other = (ChannelInfo2) o;

        // Two instances are equal when both lists are null, or when the lists hold equal IDs in
        // the same order.
        if (this.playListsIDs == null ? other.playListsIDs != null : !this.playListsIDs.equals(other.playListsIDs)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is 59 plus the list's hash, or 59 + 43 = 102 when the list is null.
        final int PRIME = 59;
        int result = 1;
        final Object $playListsIDs = this.playListsIDs;
        result = result * PRIME + ($playListsIDs == null ? 43 : $playListsIDs.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ChannelInfo(" + "playListsIDs=" + this.playListsIDs + ")";
    }

    // Rethrows the original exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final List<String> playListsIDs;
}
