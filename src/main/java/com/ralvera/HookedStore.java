/*
 * Wraps one main persister with before and after hooks, so each write reaches them in a fixed
 * order: every before hook, then the main store, then every after hook. The input is copied once
 * into an immutable list, so every step sees the same items even if the caller's iterable can be
 * read only once or changes. Each write goes through runInTransaction, which here just runs the
 * work and which subclasses override to wrap it in a database transaction. Reads go to the main
 * store only.
 */
package com.ralvera;

import com.google.common.collect.ImmutableList;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.google.common.base.Preconditions;

public class HookedStore<Value> implements Persister<Value> {

    private static final Logger logger = LoggerFactory.getLogger(HookedStore.class);

    private final Persister<Value> delegate;
    /**
     * The hook lists are not null-checked, so a null list fails when a write first iterates it.
     */
    private final Iterable<Persister<Value>> beforeHooks;
    private final Iterable<Persister<Value>> afterHooks;

    public HookedStore(Persister<Value> mainDelegate,
                       Iterable<Persister<Value>> beforeHooks,
                       Iterable<Persister<Value>> afterHooks) {
        this.delegate = Preconditions.checkNotNull(mainDelegate);
        this.beforeHooks = beforeHooks;
        this.afterHooks = afterHooks;
    }

    @Override
    public final Iterable<Value> readAll() {
        //TODO apply before/after hooks?
        return delegate.readAll();
    }

    @Override
    public final void replaceAll(final Iterable<? extends Value> values) {
        // ImmutableList.copyOf throws NullPointerException on a null element, before any hook
        // runs.
        final Iterable<? extends Value> items = ImmutableList.copyOf(values);
        runInTransaction(new Callable<Void>() {
            @Override
            public Void call() {
                // The hooks get createOrUpdate with the new items, not a replace; only the main
                // store replaces its contents.
                for (Persister<Value> hook : beforeHooks) {
                    hook.createOrUpdate(items);
                }
                delegate.replaceAll(items);

                for (Persister<Value> hook : afterHooks) {
                    hook.createOrUpdate(items);
                }
                return GeneralUtils.nullVoid;
            }
        });
    }

    @SneakyThrows
    protected void runInTransaction(Callable<Void> callable) {
        try {
            callable.call();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw SqlExceptionUtil.create("Transaction throwed non-Sql exception", e);
        }
    }

    @Override
    public final void clear() {
        runInTransaction(new Callable<Void>() {
            @Override
            public Void call() {
                for (Persister<Value> hook : beforeHooks) {
                    // Clearing takes no items, so each hook clears everything it holds, in the
                    // same order as writes.
                    hook.clear();
                }
                delegate.clear();

                for (Persister<Value> hook : afterHooks) {
                    hook.clear();
                }
                return GeneralUtils.nullVoid;
            }
        });
    }

    @Override
    public final void createOrUpdate(final Iterable<? extends Value> values) {
        final Iterable<? extends Value> items = ImmutableList.copyOf(values);
        runInTransaction(new Callable<Void>() {
            @Override
            public Void call() {
                for (Persister<Value> hook : beforeHooks) {
                    hook.createOrUpdate(items);
                }
                delegate.createOrUpdate(items);

                for (Persister<Value> hook : afterHooks) {
                    hook.createOrUpdate(items);
                }
                return GeneralUtils.nullVoid;
            }
        });
    }

    @Override
    public final void delete(Iterable<? extends Value> values) {
        final Iterable<? extends Value> items = ImmutableList.copyOf(values);
        runInTransaction(new Callable<Void>() {
            @Override
            public Void call() {
                for (Persister<Value> hook : beforeHooks) {
                    // Deletion keeps the write order: before hooks first, then the main store,
                    // then after hooks.
                    hook.delete(items);
                }
                delegate.delete(items);

                for (Persister<Value> hook : afterHooks) {
                    hook.delete(items);
                }
                return GeneralUtils.nullVoid;
            }
        });
    }
}
