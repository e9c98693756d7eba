/*
 * Holds one page of video results: the token for the next page and the videos on that page.
 * parseVideos turns a response's items array into YoutubeVideo objects. BaseVideoFeed.fetchMore
 * consumes a QueryResponse by storing its token and appending its videos. Equality, hash code and
 * text form cover both fields.
 */
package com.ralvera;

import com.ralvera.youtube.YoutubeVideo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QueryResponse {

    public QueryResponse(String nextPageToken, List<YoutubeVideo> videos) {
        this.nextPageToken = nextPageToken;
        this.videos = videos;
    }

    /**
     * Accepts two item shapes: the video ID comes from snippet.resourceId.videoId when resourceId
     * exists, and otherwise from the item's id.videoId. Each item needs a snippet with a title,
     * while thumbnails and channelId are optional. A JSONException from any missing required field
     * is rethrown unchanged but unchecked, so one bad item fails the whole page.
     */
    public static List<YoutubeVideo> parseVideos(JSONObject responseObject) {
        try {
            List<YoutubeVideo> videos = new ArrayList<>();
            JSONArray jItems = responseObject.getJSONArray("items");
            // An empty items array gives an empty list, but a missing items key throws.
            if (jItems != null && jItems.length() > 0) {
                for (int i = 0; i < jItems.length(); i++) {
                    JSONObject jItem = jItems.getJSONObject(i);
                    JSONObject snippet = jItem.getJSONObject("snippet");
                    String videoId = snippet.has("resourceId")
                            ? snippet.getJSONObject("resourceId").getString("videoId")
                            : jItem.getJSONObject("id").getString("videoId");
                    YoutubeVideo video = new YoutubeVideo(videoId);

                    if (snippet.has("thumbnails")) {
                        // Only the default thumbnail's url is used, so a thumbnails object without
                        // default throws.
                        video.setThumbnailURL(
                                snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url"));
                    }
                    video.setTitle(snippet.getString("title"));
                    // The length always starts at 0, because this parser reads no duration.
                    video.setLength(0);
                    if (snippet.has("channelId")) video.setChannelId(snippet.getString("channelId"));
                    videos.add(video);
                }
            }

            return videos;
        } catch (JSONException e) {
            throw QueryResponse.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof QueryResponse)) return false;
        QueryResponse other = (QueryResponse) o;

        if (this.nextPageToken == null ? other.nextPageToken != null : !this.nextPageToken.equals(other.nextPageToken)) return false;
        if (this.videos == null ? other.videos != null : !this.videos.equals(other.videos)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        // Example: a null token and a null list give (59 + 43) * 59 + 43 = 6061.
        int result = 1;
        final Object $nextPageToken = this.nextPageToken;
        result = result * PRIME + ($nextPageToken == null ? 43 : $nextPageToken.hashCode());
        final Object $videos = videos;
        result = result * PRIME + ($videos == null ? 43 : $videos.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "QueryResponse" + "(nextPageToken=" + this.nextPageToken + ", videos=" + videos + ")";
    }

    // Rethrows the original exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final String nextPageToken;
    public final List<YoutubeVideo> videos;
}
