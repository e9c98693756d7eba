package com.ralvera;

import com.ralvera.client.groupchat.message.RoomMessage;

/** Helper class to start an animation when a new message is received */
public final class RoomMessageListener implements RoomMessageListener2 {

    private final ValueSupplier<AnimationComposition> animationSupplier;

    public RoomMessageListener(ValueSupplier<AnimationComposition> animationSupplier) {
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
