/*
 * Callback through which senders report a signaling message that could not be sent.
 */
package com.ralvera;

import com.ralvera.core.protocol.sapog.SignalingMessage;

public abstract interface UnsentMessageListener {
    public abstract void onMessageUnsent(SignalingMessage message);
}
