/*
 * Hook that accepts or rejects the current thread before work runs.
 */
package com.ralvera;

public interface ThreadChecker {
    void checkThread();
}
