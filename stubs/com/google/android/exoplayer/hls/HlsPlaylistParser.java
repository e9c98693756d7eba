/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. Reads an M3U8 playlist: its #EXT-X-STREAM-INF entries make a master playlist, anything else a media playlist.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {
    private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        List<Variant> variants = new ArrayList<>();
        int bitrate = -1;
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                Matcher matcher = BANDWIDTH.matcher(line);
                bitrate = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
            } else if (bitrate >= 0 && !line.isEmpty() && !line.startsWith("#")) {
                variants.add(new Variant(line, bitrate));
                bitrate = -1;
            }
        }
        return variants.isEmpty() ? new HlsMediaPlaylist(connectionUrl) : new HlsMasterPlaylist(connectionUrl, variants);
    }
}
