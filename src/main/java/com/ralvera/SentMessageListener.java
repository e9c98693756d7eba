package com.ralvera;

import com.google.common.base.Supplier;

/**
 * Plays the "message sent" sound each time the server confirms a message this user sent (a
 * chat's or room's outgoing queue callback).
 */
public final class SentMessageListener implements Callback {
    private final Supplier<AnimationComposition> sound;

    public SentMessageListener(final Supplier<AnimationComposition> sound) {
        this.sound = Preconditions.checkNotNull(sound);
    }

    @Override
    public void call() {
        sound.get().start();
    }
}
