/*
 * Read-only view of one call history entry: its timing, id, caller, duration and how the call
 * ended.
 */
package com.ralvera;

//Calls history
public interface CallRecord {
    Timestamp getStartTime();
    Timestamp getAnswerTime();
    boolean isConnected();
    String getCallID();
    AccountId getFrom();
    long getDuration();

    CallRecord2.Disposition getDisposition();
}
