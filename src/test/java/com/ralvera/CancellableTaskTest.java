package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.SettableFuture;
import com.ralvera.utils.Try;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

/** A load replaced by a newer one: only the newer load's outcome reaches the task. */
public class CancellableTaskTest {
    private final List<Runnable> posted = new ArrayList<>();
    private final List<Try<String>> results = new ArrayList<>();
    private final CancellableTask<String> task = new CancellableTask<String>(new Executor() {
        @Override
        public void execute(Runnable command) {
            posted.add(command); // as the main thread's queue
        }
    }) {
        @Override
        public void onResult(Try<String> result) {
            results.add(result);
        }
    };

    private void runPosted() {
        while (!posted.isEmpty()) {
            posted.remove(0).run();
        }
    }

    @Test
    public void theReplacedLoadsCancellationDoesNotEndTheNewerLoad() {
        SettableFuture<String> newer = SettableFuture.create();
        task.setFuture(SettableFuture.<String>create());
        task.setFuture(newer); // cancels the first load
        runPosted();
        assertTrue(task.hasFuture());
        assertTrue(results.isEmpty());

        newer.set("page 2");
        runPosted();
        assertEquals(1, results.size());
        assertEquals("page 2", results.get(0).getValue());
    }
}
