/*
 * Asks the user to confirm logout, then starts it.
 */
package com.ralvera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Public, so the framework can make it again when its activity is re-created (e.g. on rotation).
 */
public final class LogoutConfirmDialogFragment extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // A null listener on Cancel just closes the dialog.
        return new AlertDialog.Builder(activity).setIcon(R.drawable.ic_launcher).setTitle(R.string.logout).setMessage(R.string.logout_title).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.logout_logout, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                WiperApplication application = WiperApplication.getInstance();
                WiperClient client = application.getCurrentSession();
                // Without a current session there is nothing to log out, so only the activity
                // stack is cleared.
                if (client == null) {
                    WiperApplication.getInstance().clearActivityStack();
                    return;
                }
                // The progress dialog is tied to the same future, and LogoutCallback is added to
                // it, so both react when logout finishes.
                ListenableFuture<Void> logoutResult = client.logout(true);
                ProgressDialogFragment.showWithResources(activity, R.string.logging_out_title, R.string.logging_out_text, logoutResult);
                // LogoutCallback runs on the application's executor and holds the activity and
                // client captured at the time of the click.
                Futures.addCallback(logoutResult, new LogoutCallback(application, activity, client), application.getExecutor());
            }
        }).create();
    }
}
