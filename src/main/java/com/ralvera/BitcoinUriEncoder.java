package com.ralvera;

import org.bitcoinj.core.Address;
import org.bitcoinj.uri.BitcoinURI;

/**
 * Writes the "bitcoin:" URI (BIP 21) that a receive QR code shows.
 */
public final class BitcoinUriEncoder {
    private BitcoinUriEncoder() {
    }

    public static String encode(Address address) {
        return BitcoinURI.convertToBitcoinURI(address, null, null, null);
    }
}
