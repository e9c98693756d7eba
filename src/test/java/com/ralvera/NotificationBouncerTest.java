package com.ralvera;

import static org.junit.Assert.assertEquals;

import com.ralvera.utils.observers.Observer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The contacts list refreshes once for a burst of changes (ContactsRepository's bouncer). */
public class NotificationBouncerTest {

    static final class Source extends ObservableValue<Source> {
    }

    @Test
    public void aBurstOfUpdatesNotifiesOnceAndALaterUpdateAgain() throws Exception {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        try {
            NotificationBouncer<Source, Object> bouncer = new NotificationBouncer<>(scheduler, 100, TimeUnit.MILLISECONDS);
            final AtomicInteger notified = new AtomicInteger();
            bouncer.addObserver(new Observer<Object>() {
                @Override
                public void handleUpdate(Object updated) {
                    notified.incrementAndGet();
                }
            });

            bouncer.handleUpdate("added");
            bouncer.handleUpdate("updated");
            bouncer.handleUpdate("removed");
            assertEquals(0, notified.get());
            scheduler.schedule(Executors.callable(() -> { }), 300, TimeUnit.MILLISECONDS).get();
            assertEquals(1, notified.get());

            bouncer.handleUpdate("added again");
            scheduler.schedule(Executors.callable(() -> { }), 300, TimeUnit.MILLISECONDS).get();
            assertEquals(2, notified.get());
        } finally {
            scheduler.shutdownNow();
        }
    }

    @Test
    public void aNotificationThatFiresBeforeScheduleReturnsLetsTheNextUpdateNotifyToo() throws Exception {
        // the caller is held up past the delay: the notification has run before schedule returns
        ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                command.run();
                return super.schedule(() -> { }, 0, unit);
            }
        };
        try {
            NotificationBouncer<Source, Object> bouncer = new NotificationBouncer<>(scheduler, 100, TimeUnit.MILLISECONDS);
            final AtomicInteger notified = new AtomicInteger();
            bouncer.addObserver(new Observer<Object>() {
                @Override
                public void handleUpdate(Object updated) {
                    notified.incrementAndGet();
                }
            });

            bouncer.handleUpdate("added");
            bouncer.handleUpdate("updated");
            assertEquals(2, notified.get());
        } finally {
            scheduler.shutdownNow();
        }
    }
}
