/*
 * Exposes the client component's four asynchronous persisters: screenshot recipients, downloaded
 * attachments, local contact info and local room info.
 */
package com.ralvera;

public interface ClientComponent extends ComponentBase {

	AsyncPersister<AccountId> getScreenshotRecipientStore();

	AsyncPersister<DownloadedAttachment> getAttachmentStore();

	AsyncPersister<LocalContactInfo> getContactStore();

	AsyncPersister<LocalRoomInfo> getRoomStore();
}
