/*
 * Shows a confirmation dialog that wipes a one-to-one or group chat. The factories fix the queue,
 * the optional contact and the group flag, and onCreateDialog builds the message from them.
 * Confirming logs the choice and drains the queue, while cancelling only logs a dismissal.
 */
package com.ralvera;

import com.google.common.base.Preconditions;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;

@SuppressLint("ValidFragment")
public final class WipeDialogFragment extends DialogFragment {
	private final MixpanelTracker tracker = WiperApplication.getInstance().tracker;

	private final OutgoingQueue<?> source;
	private final Optional<Contact> contextUser;
	private final boolean groupChat;

	/**
	 * Used when the system recreates the fragment; the null source makes onCreateDialog skip the
	 * dialog.
	 */
	public WipeDialogFragment() {
		this.source = null;
		this.contextUser = null;
		this.groupChat = false;
	}

	/**
	 * Both arguments are checked, so the factories cannot produce the null-source state.
	 */
	private WipeDialogFragment(OutgoingQueue<?> source, Optional<Contact> contextUser,
			boolean groupChat) {
		this.source = Preconditions.checkNotNull(source);
		this.contextUser = Preconditions.checkNotNull(contextUser);
		this.groupChat = groupChat;
	}

	public static WipeDialogFragment newInstance(Chat source, Optional<Contact> contextUser) {
		return new WipeDialogFragment(source, contextUser, false);
	}

	/**
	 * Group chats have no single contact, so the contact is absent and the group text is used
	 * instead.
	 */
	public static WipeDialogFragment newGroupInstance(RoomChat source) {
		return new WipeDialogFragment(source, Optional.<Contact> absent(), true);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		// This is the path taken after the system recreates the fragment, because the constructor
		// fields are not restored. Not showing a dialog keeps the base class from using the null one.
		if (source == null) {
			setShowsDialog(false);
			return null;
		}

		String message = null;

		if (groupChat) {
			message = getString(R.string.group_wipe_dialog);
		} else {
			// An absent contact yields an absent name, and the unknown-user string then fills the
			// message.
			final Optional<String> name = contextUser.transform(Contact.GET_NAME);

			final String username = name.isPresent() ? name.get() : getString(R.string.unknown_user);
			message = getString(R.string.wipe_dialog_body, username);
		}

		return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.wipe_dialog_title).setMessage(message)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						tracker.onEvent(AnalyticsEvents.chatOverlayDismissed(groupChat ? Properties.ChatPanelTappedOn.GROUP_WIPE
								: Properties.ChatPanelTappedOn.WIPE));
					}
				}).setPositiveButton(R.string.wipe_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Only confirming drains the queue; the tracked context follows the group
						// flag.
						tracker.onEvent(AnalyticsEvents.wipeConfirmation(groupChat ? Properties.Context.GROUP_CHAT
								: Properties.Context.CHAT));
						source.drain();
					}
				}).create();
	}
}
