package com.ralvera;

import com.google.common.base.Optional;

final class TimeoutResetTask implements Runnable {

    final TimeoutTask task;

    TimeoutResetTask(TimeoutTask timeouttask) {
        task = timeouttask;
    }

    @Override
    public final void run() {
        task.chat.sendChatState(false);
        task.chat.pendingTimeout = Optional.absent();
    }

}
