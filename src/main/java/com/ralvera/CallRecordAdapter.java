/*
 * Presents a CallRecord2 as a CallRecord by forwarding each getter, and adds two ways of
 * classifying its disposition.
 */
package com.ralvera;

import com.google.common.collect.ImmutableSet;

public final class CallRecordAdapter implements CallRecord {
    /**
     * Dispositions counted as still active: a connectivity error or an alternative session.
     * isActiveDisposition checks membership, so null and every other value give false.
     */
    private static final ImmutableSet<CallRecord2.Disposition> ACTIVE_DISPOSITIONS = ImmutableSet.of(
            CallRecord2.Disposition.CONNECTIVITY_ERROR,
            CallRecord2.Disposition.ALTERNATIVE_SESSION);

    private final CallRecord2 record;

    public CallRecordAdapter(CallRecord2 record) {
        this.record = record;
    }

    public static boolean isActiveDisposition(CallRecord2.Disposition disposition) {
        return ACTIVE_DISPOSITIONS.contains(disposition);
    }

    @Override
    public Timestamp getStartTime() {
        return record.getStartTime();
    }

    @Override
    public Timestamp getAnswerTime() {
        return record.getAnswerTime();
    }

    @Override
    public boolean isConnected() {
        // A call counts as connected only if its disposition is TALKING or SUCCESS; every other
        // disposition, null included, gives false.
        return record.getDisposition() == CallRecord2.Disposition.TALKING
                || record.getDisposition() == CallRecord2.Disposition.SUCCESS;
    }

    @Override
    public String getCallID() {
        return record.getCallID();
    }

    @Override
    public AccountId getFrom() {
        return record.getFrom();
    }

    @Override
    public long getDuration() {
        return record.getDuration();
    }

    @Override
    public CallRecord2.Disposition getDisposition() {
        return record.getDisposition();
    }
}
