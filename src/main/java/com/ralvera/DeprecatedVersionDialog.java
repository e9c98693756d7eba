/*
 * Shows a dialog that cannot be cancelled and tells the user this app version is deprecated. The
 * update button records the choice, opens the app store and clears the activity stack. A second
 * button appears only when a pending session is set or offline use is allowed. It records the
 * dismissal; when a session is set, it also loads that client, lifts notification suppression and
 * finishes the host activity with RESULT_OK.
 */
package com.ralvera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.notification.WiperNotificationService;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.client.service.WiperClientService;

public final class DeprecatedVersionDialog extends ListenerDialogFragment {
    /**
     * No assignment to this field appears in this class. When it is non-null, it both enables the
     * offline button and makes that button resume the session.
     */
    private WiperClient pendingSession;
    private boolean offlineAllowed;

    public static DeprecatedVersionDialog show(final Activity activity, boolean offlineAllowed) {
        final DeprecatedVersionDialog dialog = new DeprecatedVersionDialog();

        // This blocks dismissal with the back button, so the user must pick one of the dialog's
        // buttons.
        dialog.setCancelable(false);
        dialog.show(activity.getFragmentManager(), "dialog");
        // show only commits a fragment transaction that runs later, so onCreateDialog reads this
        // flag after it has been set here.
        dialog.offlineAllowed = offlineAllowed;

        return dialog;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_launcher)
                        .setMessage(R.string.deprecated_version_body)
                .setPositiveButton(R.string.deprecated_version_update, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        trackEvent(AnalyticsEvents.updatePrompted(Properties.UpdateActionTaken.UPDATE));

                        // The store is opened before the activity stack is cleared, so the launch
                        // still has the current activity to start from.
                        UiUtils.openAppStore(activity);
                        WiperApplication.getInstance().clearActivityStack();

                        dismiss();
                    }
                });

        // With neither a session nor offline permission, the user can only choose update.
        if ((pendingSession != null) || offlineAllowed) {
            builder.setNegativeButton(R.string.deprecated_version_offline, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    trackEvent(AnalyticsEvents.updatePrompted(Properties.UpdateActionTaken.DISMISSED));

                    // When only offlineAllowed is set, the button just records the event and
                    // dismisses; the host activity keeps running.
                    if (pendingSession != null) {
                        WiperClientService.loadClientFor(WiperApplication.getInstance().clientService,
                                pendingSession);

                        WiperNotificationService.setSuppressed(false);

                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }

                    dismiss();
                }
            });
        }

        final AlertDialog dialog = builder.create();

        // Together with setCancelable(false), this leaves the buttons as the only way to close the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
