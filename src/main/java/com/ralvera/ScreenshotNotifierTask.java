/*
 * Supplies a future for one screenshot notification to one recipient, started or obtained through
 * the notifier's sender. The send result is replaced by a null Void, so callers see only
 * completion or failure.
 */
package com.ralvera;

import com.google.common.base.Functions;

import lombok.RequiredArgsConstructor;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Futures;

@RequiredArgsConstructor
public final class ScreenshotNotifierTask extends ValueSupplier<ListenableFuture<Void>> {

    final ScreenshotNotifier notifier;
    final AccountId recipient;

    @Override
    public final ListenableFuture<Void> compute() {
        ListenableFuture<SendPushNotification.Result> future = notifier.sender.getOrStart(recipient);
        // A failure of the send passes through unchanged; only a successful result is replaced.
        return Futures.transform(future, Functions.constant(GeneralUtils.nullVoid) );
    }
}
