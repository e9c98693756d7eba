package com.ralvera;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;

import java.util.ArrayList;

/**
 * The share screen's chats tab (SendToChatActivity): the user's chats, as the chats list shows
 * them (ChatsFragment2's list and search). A tap sends the shared text and files (the screen's
 * extras) to the picked chat and opens it, as SendContentFragment does for a group.
 */
public class SelectChatFragment extends ChatsFragment2 {

	@Override
	final void onChatSelected(final Contact contact) {
		final Bundle args = getArguments();
		final ArrayList<String> uris = args.getStringArrayList("com.ralvera.android.resourceUri");
		final NewMessage.Builder builder = new NewMessage.Builder();
		builder.attachments = ContentUriAttachment.fromUris(getActivity(), uris != null ? ImmutableList.copyOf(uris) : ImmutableList.<String>of());
		builder.text = args.getString("com.ralvera.android.textData");
		final NewMessage message = builder.build();
		if (UiUtils.hasEnoughStorage(message.attachments)) {
			WiperApplication.getInstance().executor.execute(new Runnable() {
				@Override
				public void run() {
					contact.getChat().send(message);
				}
			});
			getActivity().finish();
			getNavigator().navigateToChatWithFlag(contact.getAccount(), false);
		} else {
			AndroidHelpers.showError(getActivity(), getString(R.string.file_too_big));
		}
	}
}
