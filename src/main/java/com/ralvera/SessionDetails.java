package com.ralvera;

import com.ralvera.utils.observers.Observer;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.webrtc.StatsReport;

/**
 * What one session of a call went through: its id, network, the times of its steps, its retries,
 * its last statistics and why it ended. REPORT_FUNCTION turns it into the report sent with the
 * call end.
 */
public final class SessionDetails implements Observer<List<StatsReport>> {

    public static final Function<SessionDetails, Map<String, Object>> REPORT_FUNCTION = new Function<SessionDetails, Map<String, Object>>() {
        @Override
        public Map<String, Object> apply(SessionDetails details) {
            return details.toReport();
        }
    };

    public static final Function<SessionDetails, Optional<SessionReason>> MARKER_FUNCTION = new Function<SessionDetails, Optional<SessionReason>>() {
        @Override
        public Optional<SessionReason> apply(SessionDetails details) {
            return details.dropReason;
        }
    };

    private final Optional<String> network;
    public Optional<String> sessionId = Optional.absent();
    public Optional<SessionReason> dropReason = Optional.absent();
    public Optional<Timestamp> peerConnectionCreatedAt = Optional.absent();
    public Optional<Timestamp> sdpPreparedAt = Optional.absent();
    public Optional<Timestamp> remoteAnswerAt = Optional.absent();
    private Optional<Timestamp> iceStartedAt = Optional.absent();
    private Optional<Timestamp> iceCompletedAt = Optional.absent();
    private Optional<Timestamp> iceDisconnectedAt = Optional.absent();
    public int retryCount;
    private List<StatsReport> lastReports = ImmutableList.of();

    public SessionDetails(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network = info == null ? Optional.<String>absent() : Optional.fromNullable(info.getTypeName());
    }

    public void startIce(Optional<Timestamp> time) {
        iceStartedAt = time;
    }

    public void completeIce(Optional<Timestamp> time) {
        iceCompletedAt = time;
    }

    public void iceDisconnected(Optional<Timestamp> time) {
        iceDisconnectedAt = time;
    }

    @Override
    public void handleUpdate(List<StatsReport> reports) {
        lastReports = reports;
    }

    Map<String, Object> toReport() {
        ImmutableMap.Builder<String, Object> report = ImmutableMap.builder();
        putIfPresent(report, "sid", sessionId);
        putIfPresent(report, "network", network);
        putIfPresent(report, "reason", dropReason.transform(Functions.toStringFunction()));
        putIfPresent(report, "peer_connection_created", peerConnectionCreatedAt.transform(Functions.toStringFunction()));
        putIfPresent(report, "sdp_prepared", sdpPreparedAt.transform(Functions.toStringFunction()));
        putIfPresent(report, "remote_answer", remoteAnswerAt.transform(Functions.toStringFunction()));
        putIfPresent(report, "ice_started", iceStartedAt.transform(Functions.toStringFunction()));
        putIfPresent(report, "ice_completed", iceCompletedAt.transform(Functions.toStringFunction()));
        putIfPresent(report, "ice_disconnected", iceDisconnectedAt.transform(Functions.toStringFunction()));
        report.put("retries", retryCount);
        ImmutableList.Builder<Map<String, String>> stats = ImmutableList.builder();
        for (StatsReport statsReport : lastReports) {
            Map<String, String> values = Maps.newLinkedHashMap();
            for (StatsReport.Value value : statsReport.values) {
                values.put(value.name, value.value);
            }
            values.put("id", statsReport.id);
            values.put("type", statsReport.type);
            stats.add(values);
        }
        report.put("stats", stats.build());
        return report.build();
    }

    private static void putIfPresent(ImmutableMap.Builder<String, Object> report, String key, Optional<?> value) {
        if (value.isPresent()) {
            report.put(key, value.get());
        }
    }
}
