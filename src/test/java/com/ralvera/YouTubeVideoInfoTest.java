package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Map;

public class YouTubeVideoInfoTest {

    @Test
    public void isoDurationsOfTheVideosAnswerAreSummedInSeconds() {
        final Map<String, YouTubeVideoInfo> infos = YouTubeVideoInfo.parseVideoInfos("{\"kind\":\"youtube#videoListResponse\",\"items\":["
                + "{\"id\":\"a\",\"contentDetails\":{\"duration\":\"PT1H2M3S\"}},"
                + "{\"id\":\"b\",\"contentDetails\":{\"duration\":\"PT45S\"}},"
                + "{\"id\":\"c\",\"contentDetails\":{\"duration\":\"PT4M\"}}]}");

        assertEquals(3, infos.size());
        assertEquals(3723, infos.get("a").duration);
        assertEquals(45, infos.get("b").duration);
        assertEquals(240, infos.get("c").duration);
        assertNull(infos.get("a").uri);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aDurationWithAnUnknownUnitIsRejected() {
        YouTubeVideoInfo.parseVideoInfos("{\"items\":[{\"id\":\"a\",\"contentDetails\":{\"duration\":\"PT3W\"}}]}");
    }

    @Test
    public void theStreamAddressIsTakenFromTheStreamMap() {
        final YouTubeVideoInfo info = YouTubeVideoInfo.parse(
                "status=ok&length_seconds=215&url_encoded_fmt_stream_map=itag%3D18%26url%3Dhttp%253A%252F%252F127.0.0.1%252Fvideo");

        assertEquals(215, info.duration);
        assertEquals("http://127.0.0.1/video", info.uri);
    }
}
