package com.ralvera;

/**
 * Persistent stores scoped to one logged-in client.
 */
public interface ClientComponent extends ComponentBase {

	AsyncPersister<AccountId> getMessageStore();

	AsyncPersister<DownloadedAttachment> getAttachmentStore();

	AsyncPersister<LocalContactInfo> getContactStore();

	AsyncPersister<LocalRoomInfo> getSettingsStore();
}
