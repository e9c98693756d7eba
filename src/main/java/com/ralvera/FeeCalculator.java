package com.ralvera;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.wallet.data.BitcoinPayment;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.InsufficientMoneyException;
import org.bitcoinj.core.PeerGroup;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Wallet;
import org.spongycastle.crypto.params.KeyParameter;

import java.security.InvalidParameterException;

/**
 * Works out and sends a payment from the account's wallet, at the fee the wallet settings choose
 * (five times the default per kilobyte when "transaction_fees" asks for a faster confirmation).
 */
public final class FeeCalculator {
    public final ChatDataSource service;
    public final Wallet wallet;
    private final BitcoinPayment payment;

    private FeeCalculator(ChatDataSource service, BitcoinPayment payment) {
        this.service = service;
        this.wallet = service.getWallet();
        this.payment = payment;
    }

    public static FeeCalculator create(ChatDataSource service, BitcoinPayment payment) {
        return new FeeCalculator(service, payment);
    }

    private Wallet.SendRequest request(BitcoinPayment payment) {
        final Wallet.SendRequest request = Wallet.SendRequest.to(payment.getAddress(), payment.getAmount());
        request.memo = payment.memo;
        request.feePerKb = service.settings.isHighFee() ? Wallet.SendRequest.DEFAULT_FEE_PER_KB.multiply(5) : Wallet.SendRequest.DEFAULT_FEE_PER_KB;
        return request;
    }

    /**
     * The fee the payment would cost, or null when the wallet cannot pay it.
     */
    public Coin calculate(BitcoinPayment payment) {
        final Wallet.SendRequest request = request(payment);
        request.signInputs = false;
        try {
            wallet.completeTx(request);
            return request.tx.getFee();
        } catch (InsufficientMoneyException | RuntimeException e) {
            return null;
        }
    }

    /**
     * A payment to the given address; fails with InvalidParameterException when the address is
     * no bitcoin address of the wallet's network.
     */
    public ListenableFuture<BitcoinPayment> createPayment(Coin amount, String address, String memo) {
        try {
            final Address to = new Address(wallet.getParams(), address);
            return Futures.immediateFuture(new BitcoinPayment(to, amount, memo, memo));
        } catch (AddressFormatException | RuntimeException e) {
            return Futures.immediateFailedFuture(new InvalidParameterException(String.valueOf(address)));
        }
    }

    /**
     * Signs the payment with the key of the passcode, commits it to the wallet and hands it to
     * the peers.
     */
    public Transaction send(KeyParameter key) throws InsufficientMoneyException {
        final Wallet.SendRequest request = request(payment);
        request.aesKey = key;
        final PeerGroup peers = service.walletManager.getPeerGroup();
        if (peers != null) {
            return wallet.sendCoins(peers, request).tx;
        }
        wallet.completeTx(request);
        wallet.commitTx(request.tx);
        return request.tx;
    }
}
