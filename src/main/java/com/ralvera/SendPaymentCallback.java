package com.ralvera;

import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.wallet.data.BitcoinPayment;

import org.bitcoinj.core.Transaction;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * Sends a payment once it has been worked out, and settles the result with the sent transaction
 * or the failure.
 */
public final class SendPaymentCallback implements FutureCallback<BitcoinPayment> {
    final FeeCalculator calculator;
    final SettableFuture<Transaction> result;
    final KeyParameter key;

    public SendPaymentCallback(FeeCalculator calculator, SettableFuture<Transaction> result, KeyParameter key) {
        this.calculator = calculator;
        this.result = result;
        this.key = key;
    }

    @Override
    public void onSuccess(BitcoinPayment payment) {
        try {
            result.set(FeeCalculator.create(calculator.service, payment).send(key));
        } catch (Exception e) {
            result.setException(e);
        }
    }

    @Override
    public void onFailure(Throwable t) {
        result.setException(t);
    }
}
