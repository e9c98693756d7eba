package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvera.wallet.data.BitcoinPayment;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.uri.BitcoinURIParseException;
import org.junit.Test;

import java.util.concurrent.ExecutionException;

public class PaymentUriTest {
    private final Address address = new ECKey().toAddress(MainNetParams.get());

    @Test
    public void theReceiveQrCodeReadsBackAsAPaymentToTheAddress() throws Exception {
        final String qr = BitcoinUriEncoder.encode(address);
        assertTrue(qr, qr.startsWith("bitcoin:"));

        final BitcoinPayment payment = new PaymentUri(qr).parse().get();
        assertEquals(address, payment.getAddress());
        assertEquals(Coin.ZERO, payment.getAmount());
    }

    @Test
    public void aRequestCarriesItsAmountAndLabel() throws Exception {
        final BitcoinPayment payment = new PaymentUri("bitcoin:" + address + "?amount=0.015&label=Pizza").parse().get();
        assertEquals(Coin.parseCoin("0.015"), payment.getAmount());
        assertEquals("Pizza", payment.memo);
        assertNull(payment.message);
    }

    @Test
    public void textThatIsNoBitcoinUriFails() throws InterruptedException {
        for (String scanned : new String[] {"http://example.com", "bitcoin:", "bitcoin:notanaddress"}) {
            try {
                new PaymentUri(scanned).parse().get();
                fail(scanned);
            } catch (ExecutionException e) {
                assertTrue(scanned, e.getCause() instanceof BitcoinURIParseException);
            }
        }
    }
}
