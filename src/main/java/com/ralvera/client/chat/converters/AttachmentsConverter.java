/*
 * Converts attachment metadata between TFullAttachment objects and the UnisonAttachmentsInfo
 * extension in the jabber:info:unison namespace. Outbound, each attachment becomes an
 * AttachmentInfo holding its ID, name and content type. Inbound, each AttachmentInfo becomes a
 * TFullAttachment carrying just those three values. Both directions use shared, stateless Guava
 * functions.
 */
package com.ralvera.client.chat.converters;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.ralvera.core.connection.xmpp.smack.extension.unison.AttachmentInfo;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonAttachmentsInfo;
import com.ralvera.core.struct.TFullAttachment;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;

public class AttachmentsConverter {
    
    private static final MockTFullAttachment mockTFullAttachment = new MockTFullAttachment();
    private static final CreateAttachmentInfo createAttachmentInfo = new CreateAttachmentInfo();
    

    public AttachmentsConverter() {
    }

    public UnisonAttachmentsInfo toPacketExtension(Collection<TFullAttachment> attachments) {
        // Collections2.transform returns a lazy view, so isEmpty reflects the source collection,
        // and AttachmentInfo objects are built only when the view is read.
        Collection<AttachmentInfo> collection = Collections2.transform(attachments, createAttachmentInfo);
        
        // No attachments yields null rather than an empty extension.
        return collection.isEmpty() ? null
                                    : UnisonAttachmentsInfo.withAttachments(collection);
    }

    public List<TFullAttachment> fromPacketExtension(Packet packet) {
        List<TFullAttachment> fullAttachmentList;

        try {
            UnisonAttachmentsInfo attachmentsInfo = (UnisonAttachmentsInfo)packet.getExtension("attachments", "jabber:info:unison");
            // Lists.transform is also a lazy view: each get on the returned list runs the function
            // again and builds a fresh TFullAttachment.
            fullAttachmentList = (attachmentsInfo == null)? Collections.<TFullAttachment>emptyList(): Lists.transform(attachmentsInfo.getAttachments(), mockTFullAttachment);
        } catch (ClassCastException e) {
            // An extension found under that name but of another class ends up here and is treated
            // as having no attachments.
            fullAttachmentList = Collections.<TFullAttachment>emptyList();
        }

        return fullAttachmentList;
    }

    private static class MockTFullAttachment implements Function<AttachmentInfo, TFullAttachment> {

        @Override
        public TFullAttachment apply(AttachmentInfo input) {
            // Only ID, original name and content type are set; every other field keeps its
            // default.
            TFullAttachment attachmentMock = new TFullAttachment();            
            attachmentMock.setID(input.getID());
            attachmentMock.setOriginalName(input.getName());
            attachmentMock.setContentType(input.getContentType());
            return attachmentMock;
        }

    }

    private static class CreateAttachmentInfo implements Function<TFullAttachment, AttachmentInfo> {

        @Override
        public AttachmentInfo apply(TFullAttachment input) {
            return AttachmentInfo.with(input.getID(), input.getOriginalName(), input.getContentType());
        }

    }
    
}
