/*
 * Shows a dialog offering to invite friends by email, SMS or social share. The analytics source
 * travels with the dialog. The tapped item's index is matched against the VIA labels to open the
 * matching invite screen or the social share, and the source is passed along to it.
 */
package com.ralvera.android.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.ui.activity.InviteActivity;
import com.ralvera.android.ui.fragment.base.TrackedDialogFragment;

public class InviteDialogFragment extends TrackedDialogFragment implements DialogInterface.OnClickListener {

    public final static String TAG = "invite_dialog";

    private final static String ARG_SOURCE = "source";


    // VIA
    //

    private enum VIA {
        /**
         * Each label is compared with the index of the tapped item in R.array.invite, so the order
         * of this enum must match the order of that array.
         */
        EMAIL(0),
        SMS(1),
        SOCIAL(2);

        private final int label;

        VIA(int label) {
            this.label = label;
        }
    }

    // Fields
    private MixPanel.Event.InvitationSource source;


    // Static
    //

    public static void show(Activity activity, MixPanel.Event.InvitationSource source) {
        // The source is set on the field for immediate use and also stored in the arguments.
        InviteDialogFragment fragment = new InviteDialogFragment();
        // Source is also kept as an argument so it survives the system recreating the dialog.
        fragment.source = source;
        Bundle args = new Bundle();
        args.putSerializable(ARG_SOURCE, source);
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), TAG);
    }


    // Interface
    //

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After the dialog is recreated, the field is empty, so the source is read back from the
        // arguments.
        if (this.source == null && getArguments() != null) {
            this.source = (MixPanel.Event.InvitationSource) getArguments().getSerializable(ARG_SOURCE);
        }
        // Passing this to setItems sends each item tap to onClick with its index. A null listener
        // on the cancel button simply dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setItems(R.array.invite, this)
                .setTitle(R.string.invite_send_via)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        if (VIA.EMAIL.label == which) {
            InviteActivity.show(getActivity(), this.source, ContactsFragment.ViewType.INVITE_EMAIL);
        } else if (VIA.SMS.label == which) {
            InviteActivity.show(getActivity(), this.source, ContactsFragment.ViewType.INVITE_SMS);
        } else if (VIA.SOCIAL.label == which) {
            // Only the social choice is tracked here. The email and SMS choices hand the source to
            // InviteActivity instead.
            track(MixPanel.Event.INVITED_USER(this.source, MixPanel.Event.InvitationMethod.OTHER));
            Wiper.sendInviteSocial(getActivity());
        }
    }

}
