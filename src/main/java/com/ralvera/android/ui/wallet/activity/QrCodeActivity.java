/*
 * Shows the wallet's current receive address as text and as a QR code once the wallet is ready.
 * The address is encoded as a bitcoin URI and rendered at the size of the bitmap_qr_size
 * dimension.
 */
package com.ralvera.android.ui.wallet.activity;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.BitcoinUriEncoder;
import com.ralvera.QrCodeRenderer;
import com.ralvera.android.R;

import org.bitcoinj.core.Address;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QrCodeActivity extends  AbstractWalletActivity {
    private static final Logger logger = LoggerFactory.getLogger(QrCodeActivity.class);

    /**
     * Assigned by QrCodeActivity_ before it calls notifyWalletReady.
     */
    protected ImageView qrImageView;
    protected TextView addressView;

    @Override
    protected final void onWalletReady() {
        Address address = wallet.getWallet().currentReceiveAddress();
        Bitmap qrImage = QrCodeRenderer.encodeQrCode(
                BitcoinUriEncoder.encode(address),
                getResources().getDimensionPixelSize(R.dimen.bitmap_qr_size)
        );
        qrImageView.setImageBitmap(qrImage);
        logger.info("btc address: {}", address.toString());
        addressView.setText(address.toString());
    }

    /**
     * Back finishes the activity without calling the base onBackPressed.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
