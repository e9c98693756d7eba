package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralvera.core.struct.TAccountFull;

import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** The session's account cache written from two threads at once (the XMPP and the API callback threads). */
public class AccountCacheTest {

    @Test
    public void anAccountAddedWhileAnotherAddRebuildsTheIndexIsNotLost() throws Exception {
        final AccountCache cache = new AccountCache((ClientStore) Proxy.newProxyInstance(ClientStore.class.getClassLoader(),
                new Class<?>[]{ClientStore.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null; // no persister: the cache is in memory only
                    }
                }));
        final CountDownLatch indexing = new CountDownLatch(1);
        final CountDownLatch added = new CountDownLatch(1);
        // the first account's e-mail is read slowly, once, while the first thread rebuilds the index
        TAccountFull slow = new TAccountFull() {
            boolean once = true;

            @Override
            public String getEmail() {
                if (once && Thread.currentThread().getName().equals("first")) {
                    once = false;
                    indexing.countDown();
                    try {
                        added.await();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return super.getEmail();
            }
        };
        slow.setID(AccountId.fromLong(1));
        cache.addAll(Arrays.asList(slow, account(2, "two@example.com")));

        final AtomicReference<Throwable> failed = new AtomicReference<>();
        Thread first = new Thread(new Runnable() {
            public void run() {
                try {
                    cache.putAccount(account(3, "three@example.com"));
                } catch (Throwable t) {
                    failed.set(t);
                }
            }
        }, "first");
        first.start();
        indexing.await();
        Thread second = new Thread(new Runnable() {
            public void run() {
                cache.putAccount(account(4, "four@example.com"));
            }
        }, "second");
        second.start();
        // the second add either ends or waits for the first one's rebuild
        while (second.isAlive() && second.getState() != Thread.State.BLOCKED) {
            Thread.sleep(5);
        }
        added.countDown();
        first.join();
        second.join();

        assertNull(failed.get());
        assertEquals(4, cache.size());
        assertEquals(AccountId.fromLong(3), cache.accountIndex.get("three@example.com").getID());
        assertEquals(AccountId.fromLong(4), cache.accountIndex.get("four@example.com").getID());
    }

    private static TAccountFull account(long id, String email) {
        TAccountFull account = new TAccountFull();
        account.setID(AccountId.fromLong(id));
        account.setEmail(email);
        return account;
    }
}
