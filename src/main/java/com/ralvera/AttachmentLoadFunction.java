/*
 * Maps each attachment file of a new message to the future AvatarLoader.load returns for it with
 * the chat's app context; enqueue applies it to every file.
 */
package com.ralvera;

import com.google.common.base.Function;
import javax.annotation.Nonnull;

public final class AttachmentLoadFunction implements Function {
    final AbstractChat chat;
    
    public AttachmentLoadFunction(AbstractChat chat) {
        this.chat = chat;
    }
    
    @Override
    public final Object apply(@Nonnull Object o) {
        AttachmentFile input = (AttachmentFile) o;
        return AvatarLoader.load(chat.appContext, input);
    }
}
