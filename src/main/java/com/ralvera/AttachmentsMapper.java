/*
 * Converts between the attachment list carried in a stanza's attachments extension and
 * FullAttachment objects. fromStanza maps each wire entry to a FullAttachment and packs its
 * purpose and duration into a MetaInfo. toExtension runs the reverse mapping and wraps the result
 * in a new extension. Neither private function class holds state, so a single static instance of
 * each is shared.
 */
package com.ralvera;

import com.google.common.collect.Collections2;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.Stanza;

public final class AttachmentsMapper {
    /**
     * This one converts wire info to FullAttachment; toInfoFunction converts back to wire info.
     */
    private static final ToStorageFunction toAttachmentFunction = new ToStorageFunction();
    private static final ToAttachmentFunction toInfoFunction = new ToAttachmentFunction();

    /**
     * Returns a lazy Guava view, so each FullAttachment is rebuilt on every access to the list
     * rather than once. A stanza without the extension yields an immutable empty list.
     */
    public static List<FullAttachment> fromStanza(Stanza packet) {
        try {
            @Nullable
            AttachmentsExtension packetExtension =
                    packet.getExtension("attachments", "jabber:info:unison");
            return packetExtension == null ? Collections.<FullAttachment>emptyList()
                    : Lists.transform(packetExtension.attachments, toAttachmentFunction);
        } catch (ClassCastException cce) {
            // NOTE just to ensure that only ext. attachment extension will be returned to the upper level for later processing
            return Collections.emptyList();
        }
    }

    public static AttachmentsExtension toExtension(Collection<FullAttachment> attachments) {
        final Collection<AttachmentInfo> result =
                Collections2.transform(attachments, AttachmentsMapper.toInfoFunction);

        // Returns null rather than an empty extension when the input is empty, so callers must
        // check the result before adding it to a stanza.
        return result.isEmpty() ? null : AttachmentsExtension.of(result);
    }

    private static final class ToStorageFunction implements Function<AttachmentInfo, FullAttachment> {
        @Nullable
        @Override
        public FullAttachment apply(@Nullable AttachmentInfo ref) {
            final MetaInfo metaInfo = new MetaInfo();
            metaInfo.purpose = ref.purpose;
            metaInfo.duration = ref.duration;

            FullAttachment attachment = new FullAttachment();
            attachment.setID(ref.ID);
            attachment.setOriginalName(ref.name);
            attachment.setContentType(ref.contentType);
            attachment.setMetaInfo(metaInfo);

            return attachment;
        }
    }

    private static final class ToAttachmentFunction implements Function<FullAttachment, AttachmentInfo> {
        @Nullable
        @Override
        public AttachmentInfo apply(@Nullable FullAttachment attachment) {
            final AttachmentInfo init = AttachmentInfo.fromIdAndType(attachment.getID(),
                    attachment.getOriginalName(), attachment.getContentType());

            @Nullable
            MetaInfo meta = attachment.getMetaInfo();

            // Without a MetaInfo the entry carries only ID, name and content type; otherwise it is
            // rebuilt with purpose and duration added.
            return meta == null ? init : AttachmentInfo.fromAll(
                    init.ID, init.name, init.contentType, meta.purpose, meta.duration);
        }
    }

}
