/*
 * Registers the custom Smack providers for Jingle IQs and WebRTC descriptions once, however many
 * times initialize is called.
 */
package com.ralvera;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.provider.ProviderManager;

public final class ProviderRegistrar {

    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    
    public static boolean initialize() {
        // compareAndSet lets exactly one caller through, and only that caller gets true.
        if (initialized.compareAndSet(false, true)) {
            SmackProviderRegistry.registerProviders();
            RtcJingleManager.registerProviders();
            
            ProviderManager.addExtensionProvider("description", WebRtcDescription.defaultNamespace,
                    new WebRtcDescriptionProvider());
            return true;
        }
        return false;
    }
    
}
