/*
 * Polls a WebRTC peer connection for statistics every five seconds on one background thread and
 * republishes each result to registered observers. startCollectStats schedules a task that calls
 * getStats with the shared WebRtcStatsObserver. When the library calls onComplete, the reports
 * replace lastStatsReports and are pushed through ObservableSupport. stopQualityChecks cancels the
 * schedule without interrupting a poll already in progress.
 */
package com.ralvera.calls.call;

import com.google.common.collect.ImmutableList;
import com.ralvera.calls.webrtc.WebRtcPeerConnection;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

@Slf4j
public class WebRtcStatsCollector implements Observable<List<StatsReport>> {

    /**
     * Period in seconds between polls; the first poll runs immediately because the initial delay
     * is 0.
     */
    private static final int STATS_TIMER_INTERVAL = 5;

    private final ScheduledThreadPoolExecutor statsExecutor = new ScheduledThreadPoolExecutor(1);
    private final WebRtcStatsObserver webRtcStatsObserver = new WebRtcStatsObserver();

    private List<StatsReport> lastStatsReports = ImmutableList.of();
    /**
     * Seeded with the initial empty list; later values reach observers only through
     * notifyObservers, which passes the current lastStatsReports.
     */
    private final ObservableSupport<List<StatsReport>> observableSupport = ObservableSupport.of(lastStatsReports);
    private ScheduledFuture<?> scheduledFuture;

    public void startCollectStats(@NonNull WebRtcPeerConnection peerConnection) {
        // Overwrites scheduledFuture, and stopQualityChecks cancels only the future stored here.
        scheduledFuture = statsExecutor.scheduleAtFixedRate(new StatsCollectorTask(peerConnection), 0, STATS_TIMER_INTERVAL, TimeUnit.SECONDS);
    }

    public void stopQualityChecks() {
        if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
            // Passing false leaves a running getStats call alone, so its onComplete may still
            // deliver one more update after stopping.
            scheduledFuture.cancel(false);
        }
    }

    private class WebRtcStatsObserver implements StatsObserver {
        @Override
        public void onComplete(StatsReport[] reports) {
            // Copying the array gives observers a list that later polls cannot change; the field
            // is replaced on each poll, never mutated.
            lastStatsReports = ImmutableList.copyOf(reports);
            notifyObservers();
        }
    }

    @Override
    public void addObserver(Observer<? super List<StatsReport>> observer) {
        observableSupport.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers(lastStatsReports);
    }

    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }

    @Override
    public void removeObserver(Observer<? super List<StatsReport>> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }

    public List<StatsReport> getLastStatsReports() {
        return lastStatsReports;
    }

    private class StatsCollectorTask implements Runnable {

        private final WebRtcPeerConnection peerConnection;

        public StatsCollectorTask(WebRtcPeerConnection peerConnection) {
            this.peerConnection = peerConnection;
        }

        @Override
        public void run() {
            peerConnection.getStats(webRtcStatsObserver, null);
        }
    }
}
