package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.ralvera.calls.call.WebRtcCallQualityObserver;
import com.ralvera.calls.call.WebRtcStatsCollector;
import com.ralvera.client.calls.Call;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.StatsReport;

@RunWith(RobolectricTestRunner.class)
public class AudioRouterTest {

    @Test
    public void speakerFollowsTheHeadset() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setSpeakerphoneOn(true);
        AudioRouter router = new AudioRouter(context);
        assertFalse(audio.isSpeakerphoneOn());

        assertTrue(router.setSpeakerRequested(true));
        assertTrue(audio.isSpeakerphoneOn());

        plug(context, audio, true);
        assertFalse(audio.isSpeakerphoneOn());

        plug(context, audio, false);
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void callQualityComparesEachStreamWithItsOwnLastReport() {
        WebRtcCallQualityObserver quality = new WebRtcCallQualityObserver();
        quality.handleUpdate(Arrays.asList(ssrc("ssrc_1_recv", 0, 100), ssrc("ssrc_2_recv", 40, 1000)));
        assertEquals(Call.Quality.GOOD, quality.getCurrentQuality());
        // neither stream lost a packet since the last report
        quality.handleUpdate(Arrays.asList(ssrc("ssrc_1_recv", 0, 200), ssrc("ssrc_2_recv", 40, 2000)));
        assertEquals(Call.Quality.GOOD, quality.getCurrentQuality());
    }

    @Test
    public void statsCollectorHandsItsObserversTheNewReports() throws Exception {
        WebRtcStatsCollector collector = new WebRtcStatsCollector();
        final BlockingQueue<List<StatsReport>> updates = new LinkedBlockingQueue<>();
        collector.addObserver(updates::add);
        final StatsReport report = ssrc("ssrc_1_recv", 0, 100);
        collector.startCollectStats((observer, track) -> {
            observer.onComplete(new StatsReport[] {report});
            return true;
        });
        assertEquals(Arrays.asList(report), updates.poll(5, TimeUnit.SECONDS));
        collector.stopQualityChecks();
    }

    private static StatsReport ssrc(String id, int lost, int received) {
        return new StatsReport(id, "ssrc", 0, new StatsReport.Value[] {
                new StatsReport.Value("packetsLost", String.valueOf(lost)), new StatsReport.Value("packetsReceived", String.valueOf(received))});
    }

    private static void plug(Context context, AudioManager audio, boolean plugged) {
        audio.setWiredHeadsetOn(plugged);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        ShadowLooper.idleMainLooper();
    }
}
