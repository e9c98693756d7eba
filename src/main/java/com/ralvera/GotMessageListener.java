package com.ralvera;

import com.google.common.base.Supplier;

/**
 * Plays the "got a message" sound for each message a chat receives.
 */
public final class GotMessageListener implements ChatMessageListener {
    private final Supplier<AnimationComposition> sound;

    public GotMessageListener(final Supplier<AnimationComposition> sound) {
        this.sound = Preconditions.checkNotNull(sound);
    }

    @Override
    public void onMessageReceived(final Chat chat, final StoredChatMessage message) {
        sound.get().start();
    }
}
