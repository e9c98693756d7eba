package com.ralvera.android.ui.fragment.onboarding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralvera.android.ui.fragment.base.TrackedDialogFragment;

/**
 * Yes/no question about Facebook; subclasses give the texts and act on the answer.
 */
public abstract class FacebookDialogFragment extends TrackedDialogFragment implements DialogInterface.OnClickListener {

    protected abstract int getTitleResId();

    protected abstract int getBodyResId();

    protected abstract void performAction(boolean positiveButtonClicked);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitleResId())
                .setMessage(getBodyResId())
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        performAction(which == DialogInterface.BUTTON_POSITIVE);
    }
}
