package com.ralvera;

import com.google.common.base.Functions;

import lombok.RequiredArgsConstructor;

/**
 * Asks for a screenshot notification to one recipient, joining any send already running for them.
 */
@RequiredArgsConstructor
public final class ScreenshotNotifierTask extends ValueSupplier<FutureValue<Void>> {

    final ScreenshotNotifier notifier;
    final AccountId recipient;

    @Override
    public final FutureValue<Void> compute() {
        FutureValue<SendPushNotification.Result> future = notifier.sender.getOrStart(recipient);
        // Drops the push result and keeps only completion.
        return FutureUtil.transform(future, Functions.a(GeneralUtils.nullVoid) );
    }
}
