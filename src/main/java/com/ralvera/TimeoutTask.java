package com.ralvera;

import java.util.concurrent.Callable;

final class TimeoutTask implements Callable<Void> {

    final Chat2 chat;

    TimeoutTask(Chat2 chat) {
        this.chat = chat;
    }

    @Override
    public Void call() {
        chat.context.getCallbackExecutor().execute(new TimeoutResetTask(this));
        return GeneralUtils.nullVoid;
    }

}
