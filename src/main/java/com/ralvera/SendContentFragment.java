/*
 * Lets the user choose a group chat to share text and files with, reading the resource URIs and
 * text from the fragment arguments in onCreateView. On selection it builds one message holding the
 * attachments and text. If there is enough storage for the attachments, it sends the message on
 * the application executor, closes the activity and opens the chosen chat; otherwise it shows a
 * file-too-big error and stays open.
 */
package com.ralvera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Select destination of sharing text and files **/
public class SendContentFragment extends SendToGroupFragment {
	/** SLF4J */
	private static final Logger log = LoggerFactory.getLogger(SendContentFragment.class);

	/** URIs of the resources to share **/
	private ImmutableList<String> resourceUris = ImmutableList.of();
    private String textData;


    /** Send the shared content to the chosen chat **/
	@Override public final void onGroupSelected(final RoomChat chat) {
        NewMessage.Builder builder = new NewMessage.Builder();
        builder.attachments = ContentUriAttachment.fromUris(getActivity(), resourceUris);
        builder.text = textData;
        final NewMessage message = builder.build();
        // The storage check runs on the built message's attachments before anything is sent.
        if (UiUtils.hasEnoughStorage(message.attachments)) {
	        // Sending runs on the executor so the screen can finish and navigate without waiting;
	        // message is final so the Runnable can use it.
	        WiperApplication.getInstance().executor.execute(new Runnable() {
                @Override public void run() {
                    sendToGroup(chat, message);
                }
            });
            getActivity().finish();
            getNavigator().openGroupChat(chat.getID());
        }
        else {
            AndroidHelpers.showError(getActivity(), getString(R.string.file_too_big));
		}
	}

	@Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Convert all data
		Bundle args = getArguments();
		ArrayList<String> uris = args.getStringArrayList("com.ralvera.android.resourceUri");

		// A missing URI list becomes an empty list, so onGroupSelected never sees null; textData
		// stays null when its key is absent.
		resourceUris = (uris != null) ? ImmutableList.copyOf(uris) : ImmutableList.<String>of();
        textData = args.getString("com.ralvera.android.textData");

		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
