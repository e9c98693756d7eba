/*
 * Immutable value for a chat message about to be sent: its text plus the upload data and media
 * items that go with it. Instances come from create, which just calls the constructor. The text is
 * linkified at that point, while both collections are kept by reference as passed. equals and
 * hashCode use the same three fields and treat null as an ordinary value, so two messages built
 * from equal inputs compare equal and hash alike.
 */
package com.ralvera.client.chat;

import com.ralvera.client.media.MediaItem;
import com.ralvera.core.connection.UploadData;
import com.ralvera.TextFormatter;

import java.util.Collection;
import java.util.List;

public final class NewMessage {
    private final String text;
    private final List<UploadData> attachmentsData;
    private final Collection<MediaItem> sharingItemsList;
    
    /**
     * Protected in a final class, so code outside this package builds instances through create.
     */
    protected NewMessage(String text, List<UploadData> attachmentsData, Collection<MediaItem> sharingItemsList) {
        // The stored text is the linkified XHTML, not the raw input, so getText and equals see
        // the parsed form.
        this.text = TextFormatter.linkify(text);
        // Neither collection is copied, so later changes by the caller show through the getters,
        // equals and hashCode.
        this.attachmentsData = attachmentsData;
        this.sharingItemsList = sharingItemsList;
    }
    
    public static NewMessage create(String text, List<UploadData> attachments, Collection<MediaItem> sharingItemsList) {
        return new NewMessage(text, attachments, sharingItemsList);
    }

    @Override
    public boolean equals(Object o) {

        boolean result = true;

        if (o == this) {
            result = true;
        } else if (!(o instanceof NewMessage)) {
            result = false;
        } else {

            NewMessage other = (NewMessage)o;

            String thisText = this.getText();
            String otherText = other.getText();
            List<UploadData> thisAttachmentsData = this.getAttachmentsData();
            List<UploadData> otherAttachmentsData = other.getAttachmentsData();
            Collection<MediaItem> thisSharingItemsList = this.getSharingItemsList();
            Collection<MediaItem> otherSharingItemsList = other.getSharingItemsList();

            // Fields are compared in the order text, attachments, sharing items, and the first
            // mismatch decides; two nulls count as equal, while a null against a non-null does
            // not.
            if (!(thisText == null? otherText == null: thisText.equals(otherText))) {
                result = false;
            } else if (!(thisAttachmentsData == null? otherAttachmentsData == null: thisAttachmentsData.equals(otherAttachmentsData))) {
                result = false;
            } else if (!(thisSharingItemsList == null? otherSharingItemsList == null: thisSharingItemsList.equals(otherSharingItemsList))) {
                result = false;
            } else {
                // all is ok
            }

        }

        return result;

    }

    public List<UploadData> getAttachmentsData() {
        return attachmentsData;
    }
    
    public Collection<MediaItem> getSharingItemsList() {
        return sharingItemsList;
    }

    public String getText() {
        return text;
    }

    @Override
    public int hashCode() {

        final int prime = 31;

        int result = 1;

        String textValue = this.getText();
        // Each field folds in as result * 31 + its hash, with null giving 0; with all three fields
        // null the result is ((1*31)*31)*31 = 29791.
        result = result * prime + (textValue == null? 0: textValue.hashCode());
        List<UploadData> attachmentsDataValue = this.getAttachmentsData();
        result = result * prime + (attachmentsDataValue == null? 0: attachmentsDataValue.hashCode());
        Collection<MediaItem> sharingTuneListValue = this.getSharingItemsList();
        result = result * prime + (sharingTuneListValue == null? 0: sharingTuneListValue.hashCode());

        return result;

    }

    @Override
    public String toString() {
        return "NewMessage" + "(text=" + getText() + ", attachmentsData=" + getAttachmentsData() + ", sharingItemsList=" + getSharingItemsList() + ")";
    }

}
