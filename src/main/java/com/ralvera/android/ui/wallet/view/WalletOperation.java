/*
 * Lists the ways a payment can be sent or received. Each constant carries an icon and separate
 * receive and send labels as resource ids. receiveOperations holds the constants offered for
 * receiving and leaves WIPER out.
 */
package com.ralvera.android.ui.wallet.view;

import com.google.common.collect.Lists;
import com.ralvera.android.R;

import java.util.List;

public enum WalletOperation {
	WIPER(R.drawable.ic_w, R.string.wallet_receive_view_via_wiper, R.string.wallet_send_view_via_wiper),
    CLIPBOARD(R.drawable.ic_copy, R.string.wallet_receive_view_via_clipboard, R.string.wallet_send_view_via_clipboard),
    QR_CODE(R.drawable.ic_qr, R.string.wallet_receive_view_via_qr_code, R.string.wallet_send_view_via_qr_code);

    /**
     * Mutable public list; WalletOperationChooseView reads it when it builds a RECEIVE chooser.
     */
    public static List<WalletOperation> receiveOperations = Lists.newArrayList(CLIPBOARD,  QR_CODE);

    private final int icon;
    private final int receiveLabel;
    private final int sendLabel;
    
    WalletOperation(int icon, int receiveLabel, int sendLabel) {
        this.icon = icon;
        this.receiveLabel = receiveLabel;
        this.sendLabel = sendLabel;
    }

    public final int getIcon() {
        return icon;
    }

    public final int getReceiveLabel() {
        return receiveLabel;
    }

    public final int getSendLabel() {
        return sendLabel;
    }
}
