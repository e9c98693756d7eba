/*
 * Dialog that asks how to invite, offering email, SMS or a social share. Tapping email or SMS
 * opens InviteActivity with the matching view type. The social choice logs an OTHER invite, then
 * hands off to the share flow.
 */
package com.ralvera.android.ui.contacts.invite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralvera.AnalyticsEvents;
import com.ralvera.UiUtils;
import com.ralvera.ListenerDialogFragment;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.contacts.ContactsViewType;

public final class InviteDialogFragment extends ListenerDialogFragment implements android.content.DialogInterface.OnClickListener  {
	private Properties.InvitationSource source;


	public static void showInviteDialog(Activity parent, Properties.InvitationSource source) {
		InviteDialogFragment dialogFragment = new InviteDialogFragment();
		Bundle args = new Bundle();
		// The source travels in the fragment arguments and is read back in onCreateDialog, so it
		// is restored when the dialog is recreated.
		args.putSerializable("source", source);
		dialogFragment.setArguments(args);
		dialogFragment.show(parent.getFragmentManager(), "invite_dialog");
	}

    /**
     * Each position must match the item's index in the invite string array, since onClick compares
     * it with the index that was tapped.
     */
    enum VIA {
        EMAIL(0), SMS(1), SOCIAL(2);

        private final int position;

        private VIA(int position) {
			this.position = position;
		}
    }


    @Override
	public void onClick(DialogInterface dialog, int which) {
		// The tapped index is compared with each VIA position in turn. An index that matches none
		// of them does nothing.
		if (VIA.EMAIL.position == which) {
			InviteActivity.start(getActivity(), source, ContactsViewType.INVITE_EMAIL);
		} else if (VIA.SMS.position == which) {
			InviteActivity.start(getActivity(), source, ContactsViewType.INVITE_SMS);
		} else if (VIA.SOCIAL.position == which) {
			// The social choice is tracked here because no later screen counts it. Email and SMS
			// are tracked when the invites are actually sent.
			trackEvent(AnalyticsEvents.userInvited(source, Properties.InvitationMethod.OTHER));
			UiUtils.inviteOnSocialNetwork(getActivity());
		}

	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments must hold a source, which showInviteDialog always sets.
		source = (Properties.InvitationSource) getArguments().getSerializable("source");
		return new AlertDialog.Builder(getActivity())
                .setItems(R.array.invite, this)
                .setTitle(R.string.invite_send_via)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
	}

}
