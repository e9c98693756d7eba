package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * Asks the peer connection for its statistics every few seconds from start to stop, and hands each
 * report list to the registered observers.
 */
public final class StatsCollector implements StatsObserver, Runnable {
    private static final int STATS_INTERVAL_SECONDS = 5;

    private final ScheduledThreadPoolExecutor statsExecutor = new ScheduledThreadPoolExecutor(1);
    private final ObservableBase<List<StatsReport>> observers = new ObservableBase<List<StatsReport>>() {
        @Override
        public void notifyObservers() {
        }
    };
    private PeerConnectionApi connection;
    private ScheduledFuture<?> scheduledFuture;

    public void register(Observer<List<StatsReport>> observer) {
        observers.addObserver(observer);
    }

    public void unregister(Observer<List<StatsReport>> observer) {
        observers.removeObserver(observer);
    }

    public void start(PeerConnectionApi connection) {
        this.connection = connection;
        scheduledFuture = statsExecutor.scheduleAtFixedRate(this, 0, STATS_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public void stop() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }
        statsExecutor.shutdown();
    }

    @Override
    public void run() {
        connection.requestStats(this);
    }

    @Override
    public void onComplete(StatsReport[] reports) {
        observers.dispatch(ImmutableList.copyOf(reports));
    }
}
