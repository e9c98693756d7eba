/*
 * Guava function that ignores its input and returns the callStats of the session given at
 * construction.
 */
package com.ralvera;

import com.google.common.base.Function;

public final class CallStatsFunction implements Function {

    final CallSession session;

    public CallStatsFunction(CallSession session) {this.session = session;}

    @Override
    public final Object apply(Object o) {
        return session.callStats;
    }
}
