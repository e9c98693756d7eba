package com.ralvera;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.wallet.data.BitcoinPayment;

import org.bitcoinj.uri.BitcoinURI;
import org.bitcoinj.uri.BitcoinURIParseException;

/**
 * A scanned "bitcoin:" payment request (BIP 21) to be read into a payment.
 */
public final class PaymentUri {
    private final String uri;

    public PaymentUri(String uri) {
        this.uri = uri;
    }

    /**
     * Fails with BitcoinURIParseException for text that is no valid bitcoin URI with an address.
     */
    public ListenableFuture<BitcoinPayment> parse() {
        try {
            final BitcoinURI bitcoinUri = new BitcoinURI(uri);
            if (bitcoinUri.getAddress() == null) {
                throw new BitcoinURIParseException("No address in " + uri);
            }
            return Futures.immediateFuture(new BitcoinPayment(bitcoinUri.getAddress(), bitcoinUri.getAmount(),
                    bitcoinUri.getLabel(), bitcoinUri.getMessage()));
        } catch (BitcoinURIParseException e) {
            return Futures.immediateFailedFuture(e);
        }
    }
}
