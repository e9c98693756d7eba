package com.ralvera;

import lombok.RequiredArgsConstructor;

/**
 * Reflects if opponent has wiped the chat.
 */
@RequiredArgsConstructor
public final class OpponentWipeStatus implements ReadyCheck {

    private final WipedChat contactState;
    private final AccountId contact;

    @Override
    public final boolean isReady() {
        return contactState.isOpponentWiped();
    }

}
