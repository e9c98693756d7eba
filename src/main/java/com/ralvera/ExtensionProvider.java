package com.ralvera;

import com.google.common.base.Supplier;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

/**
 * The extension every outgoing chat message carries: the sender's chat state, active.
 */
public final class ExtensionProvider implements Supplier<ExtensionElement> {
    @Override
    public ExtensionElement get() {
        return new ChatStateExtension(ChatState.active);
    }
}
