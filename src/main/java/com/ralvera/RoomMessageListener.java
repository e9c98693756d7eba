package com.ralvera;

import com.google.common.base.Supplier;
import com.ralvera.client.groupchat.message.RoomMessage;

/** Helper class to start an animation when a new message is received */
public final class RoomMessageListener implements RoomMessageListener2 {

    private final Supplier<AnimationComposition> animationSupplier;

    public RoomMessageListener(Supplier<AnimationComposition> animationSupplier) {
        this.animationSupplier = animationSupplier;
    }

    /**
     * Any message, whatever its room or content, starts the animation; the supplier is queried on
     * each call.
     */
    @Override public void onMessage(RoomChat room, RoomMessage message) {
        animationSupplier.get().start();
    }
}
