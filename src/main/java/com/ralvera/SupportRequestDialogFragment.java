/*
 * Handles support requests: a dialog takes the user's message, reports it, zips the log directory
 * in the background and opens an email app with the text and the zip attached.
 * showUnsubmittedPurchaseDialog logs the current purchases and then shows the same dialog. The
 * report runs on the application executor, and its result closes the progress view and either
 * sends the email or shows an error on the foreground activity.
 */
package com.ralvera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.settings.CrashlyticsSupportRequestThrowable;
import com.ralvera.android.utils.AndroidFileUtils;
import com.ralvera.android.utils.ErrorCodeException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;

public class SupportRequestDialogFragment extends DialogFragment {
    final static Logger logger = LoggerFactory.getLogger(SupportRequestDialogFragment.class);
    
    /**
     * The dialog is shown in every case; a missing session or a billing error only leaves the
     * logged purchase list empty.
     */
    public static void showUnsubmittedPurchaseDialog(final Activity activity) {
        final WiperClient client = WiperApplication.getInstance().getCurrentSession();
        ImmutableList<Purchase> purchases = ImmutableList.of();
        if (client != null) {
            try {
                purchases = client.stateHolder.billing.getPurchases();
            } catch (final ErrorCodeException e) {
                logger.error("Billing api access error: {}", e.errorCode);
            }
        }

        logger.error("Unsubmitted purchase: {}", purchases);

        final SupportRequestDialogFragment supportDialog = new SupportRequestDialogFragment();
        // Uses the tag "dialog", the same tag as the logout dialog.
        supportDialog.show(activity.getFragmentManager(), "dialog");
    }

    /**
     * Returns true if an activity was started for the email intent and false if no app could take
     * it.
     */
    public static boolean sendSupportEmail(final Context appContext, final String consoleOutput, final File reportZip) {
        final String subject = appContext.getString(R.string.support_request_title);

        final EmailContent.EmailContentBuilder builder = new EmailContent.EmailContentBuilder();
        builder.to = Collections.singletonList("support@helpdesk.example");
        builder.subject = subject;
        builder.body = consoleOutput;
        builder.attachment = reportZip;
        final EmailContent email = builder.build();
        final Intent emailIntent = EmailIntents.createEmailIntent(appContext, email, subject);
        // NEW_TASK is needed because the context may be the application rather than an activity,
        // and starting an activity from a non-activity context requires it.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            appContext.startActivity(emailIntent);
        } catch (final ActivityNotFoundException e) {
            logger.debug("Failed to launch activity to send email", e);
            // A missing email app is logged at debug level and reported to the caller only by the
            // false result.
            return false;
        }

        return true;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = getActivity();

        final EditText input = (EditText) activity.getLayoutInflater().inflate(R.layout.view_feedback_edit, null);

        return new AlertDialog.Builder(activity)
            .setIcon(R.drawable.ic_launcher)
            .setView(input)
            .setTitle(R.string.contact_support_title)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    KeyboardUtils.hideKeyboard(getActivity());
                    // The user's text is followed by a dashed separator and the app config, and
                    // this combined text is both reported and used as the email body.
                    final String text = input.getText().toString() + "\n\n------------------------------\n" + WiperApplication.getInstance().getConfig().toString();
                    // The application context is kept so the email can still be sent if this
                    // activity is gone by the time the zip is ready.
                    final Context context = activity.getApplication();

                    // The report is sent before the zip work starts, so it goes out even if
                    // zipping fails.
                    ErrorReporter.report(new CrashlyticsSupportRequestThrowable(text));

                    // Zips the whole log directory into reports/tech_report.zip under the files
                    // directory; an IOException fails the future and leads to onFailure.
                    final Callable<File> teckReportCollector = new Callable<File>() {
                        @Override
                        public final File call() throws IOException {
                            final File logFolder = LoggingConfig.getLogDirectory();
                            final File destination = new File(StorageDirectories.getFilesDirSupplier(context, "reports").get().getAbsolutePath() + File.separator + "tech_report.zip");
                            logger.debug("Log files: {}", AndroidFileUtils.listFilesRecursively(logFolder));
                            AndroidFileUtils.zipFiles(logFolder, destination);
                            return destination;
                        }
                    };

                    // Runs on the application executor, off the click handler's thread.
                    final ListenableFuture<File> reportFuture = WiperApplication.getInstance().executor.submit(teckReportCollector);
                    // The progress dialog gets the same future, so it reflects the zip work.
                    ProgressDialogFragment.showWithText(getActivity(), getString(R.string.collecting_tech_report_title), getString(R.string.collecting_tech_report_text), reportFuture);
                    Futures.addCallback(reportFuture, new FutureCallback<File>() {
                        @Override
                        public final void onSuccess(final File reportZip) {
                            sendSupportEmail(context, text, reportZip);
                            // State loss is allowed because this may run after the activity has
                            // saved its state.
                            dismissAllowingStateLoss();
                        }

                        @Override
                        public final void onFailure(final Throwable error) {
                            logger.error("Failed to create archived report due to error", error);
                            // The error goes to whichever activity is in front now, which may
                            // differ from the one that opened the dialog.
                            final Optional<Activity> currentActivity = WiperApplication.getInstance().activityStack.foreground;
                            dismissAllowingStateLoss();
                            // asSet holds one activity or none, so the error is shown at most once
                            // and skipped when no activity is in front.
                            for (final Activity activity : currentActivity.asSet()) {
                                AndroidHelpers.showError(activity, activity.getString(R.string.collecting_tech_report_error, 20));
                            }
                        }
                    }, WiperApplication.getInstance().getExecutor());
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }
}
