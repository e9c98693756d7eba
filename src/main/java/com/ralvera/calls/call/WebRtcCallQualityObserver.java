/*
 * Turns each batch of WebRTC stats into a call quality grade. For every ssrc report it works out
 * the percentage of packets lost since that stream's previous report, keeps the worst stream, and
 * maps that value to GOOD, AVERAGE or BAD. Per-stream counters persist between batches in a map
 * keyed by report id. Two scratch fields hold the counters of the stream currently being
 * processed.
 */
package com.ralvera.calls.call;

import com.google.common.collect.ImmutableMap;
import com.ralvera.client.calls.Call;
import com.ralvera.utils.observers.Observer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.StatsReport;

public class WebRtcCallQualityObserver implements Observer<List<StatsReport>> {

    private static final Logger log = LoggerFactory.getLogger(WebRtcCallQualityObserver.class);

    /**
     * Counters from the previous report of the ssrc stream being processed, so loss is measured
     * over the interval since the previous update rather than since the call began.
     */
    private int lastPacketsLost;
    /**
     * Like lastPacketsLost, this is scratch state, valid only while one ssrc report is being
     * processed.
     */
    private int lastPacketsReceived;
    /**
     * Each value is a two-element array: packets lost, then packets received.
     */
    private final Map<String, int[]> lastCountersBySsrc = new HashMap<String, int[]>();
    /**
     * Stays GOOD until the first update arrives.
     */
    private Call.Quality currentQuality = Call.Quality.GOOD;

    @Override
    public void handleUpdate(List<StatsReport> statsReports) {
        // A batch with no ssrc reports gives a loss of 0, and so GOOD.
        int currentPacketsLoss = recalculateCurrentPacketLoss(statsReports);
        currentQuality = calculateCallQuality(currentPacketsLoss);
    }

    private int recalculateCurrentPacketLoss(List<StatsReport> statsReports){
        int currentPacketsLoss = 0;
        // Each ssrc stream has its own counters; the last* fields are loaded from and saved to
        // the per-stream map so every delta is taken against the same stream's previous report.
        for (StatsReport report : statsReports) {
            // A stream seen for the first time starts from a baseline of 0, so its first delta
            // covers everything since the stream began.
            if (report.type.toString().equals("ssrc")) {
                Map<String, String> ssrcStats = convertReport(report);
                int[] saved = lastCountersBySsrc.get(report.id);
                lastPacketsLost = (saved != null) ? saved[0] : 0;
                lastPacketsReceived = (saved != null) ? saved[1] : 0;
                int newPacketsLoss = calculatePacketLossForSsrc(ssrcStats);
                // Saved after the calculation has updated the scratch fields. If the report lacked
                // either counter, the loaded values are saved unchanged.
                lastCountersBySsrc.put(report.id, new int[] {lastPacketsLost, lastPacketsReceived});
                // The worst stream decides the quality. For example, streams at 2 and 12 percent
                // give 12, which is AVERAGE.
                if (currentPacketsLoss < newPacketsLoss) {
                    currentPacketsLoss = newPacketsLoss;
                }
            }
        }
        log.debug("packetLoss: {}", currentPacketsLoss);
        return currentPacketsLoss;
    }

    private int calculatePacketLossForSsrc(Map<String, String> ssrcStats) {
        int packetsLost;
        int packetsReceived;
        int newPacketsReceived;
        int newPacketsLost;
        int newPacketsLoss = 0;
        if (ssrcStats.containsKey("packetsReceived") && ssrcStats.containsKey("packetsLost")) {
            packetsLost = Integer.parseInt(ssrcStats.get("packetsLost"));
            packetsReceived = Integer.parseInt(ssrcStats.get("packetsReceived"));

            // Example: the previous report had 1000 received and 10 lost, the new one has 1200 and
            // 30. That gives 200 new received and 20 new lost, so 20*100/200 = 10. Integer
            // division truncates, so 9 lost out of 200 gives 4.
            newPacketsReceived = packetsReceived - lastPacketsReceived;
            newPacketsLost = packetsLost - lastPacketsLost;

            // If no packets arrived since the last report, the result stays 0 even if the lost
            // count rose, which avoids dividing by zero.
            if (newPacketsReceived != 0) {
                newPacketsLoss = newPacketsLost * 100 / newPacketsReceived;
            }

            lastPacketsReceived = packetsReceived;
            lastPacketsLost = packetsLost;
        }
        return newPacketsLoss;
    }

    /**
     * Below 5 percent is GOOD, 5 to 14 is AVERAGE, and 15 or more is BAD.
     */
    private Call.Quality calculateCallQuality(int currentPacketsLoss){
        return ((currentPacketsLoss < 5) ? Call.Quality.GOOD : ((currentPacketsLoss < 15) ? Call.Quality.AVERAGE : Call.Quality.BAD));
    }

    /**
     * A non-ssrc report yields an empty map. The result is an immutable copy of the collected
     * values.
     */
    private Map<String, String> convertReport(StatsReport report) {
        Map <String, String> ssrcStats = new HashMap<String, String>();
        if (report.type.toString().equals("ssrc")) {
            for (StatsReport.Value value : report.values) {
                ssrcStats.put(value.name, value.value);
            }
        }
        return ImmutableMap.copyOf(ssrcStats);
    }

    /**
     * Returns the grade computed by the most recent handleUpdate.
     */
    public Call.Quality getCurrentQuality() {
        return currentQuality;
    }
}
