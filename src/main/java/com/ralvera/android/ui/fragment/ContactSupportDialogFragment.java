/*
 * Asks the user to describe a problem, then sends that text to support by email with the app's
 * logs attached. On OK the description gets a separator line and build information appended. The
 * log directory is then zipped on the application executor into a tech_report.zip in the reports
 * files directory, while a progress dialog tracks that future. When the zip is ready, an email
 * intent is built with the support address, the subject string, the text and the archive, and
 * started. If collecting fails, the error is logged and an error dialog is shown on the host
 * activity.
 */
package com.ralvera.android.ui.fragment;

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

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.BuildInfo;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.infrastructure.LoggerConfiguration;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.AndroidFileUtils;
import com.ralvera.android.utils.FilesDirSupplier;
import com.ralvera.KeyboardUtils;
import com.ralvera.android.utils.intent.email.EmailContent;
import com.ralvera.android.utils.intent.email.EmailIntentBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactSupportDialogFragment extends DialogFragment
{
    /**
     * Tag under which show() registers the dialog with the fragment manager.
     */
    public static final String    TAG     = "dialog";
    private static final String   emailAddress = "support@mailhost.example";
    private static final int subject = R.string.support_request_title;
    private static final Logger   log     = LoggerFactory.getLogger(ContactSupportDialogFragment.class);

    private static File getReportDir(Context context)
    {
        // Uses the application context so the directory lookup does not hold on to the activity.
        return FilesDirSupplier.of("reports", context.getApplicationContext()).get();
    }

    public static void show(Activity activity)
    {
        ContactSupportDialogFragment dialog = new ContactSupportDialogFragment();
        dialog.show(activity.getFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Activity activity = getActivity();

        final EditText editor = (EditText) activity.getLayoutInflater().inflate(R.layout.view_feedback_edit, null);
        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_launcher)
                .setView(editor)
                .setTitle(R.string.contact_support_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        KeyboardUtils.hideKeyboard(getActivity());
                        // Body layout is the user's text, a blank line, a line of dashes, then the
                        // BuildInfo string.
                        String text = editor.getText().toString() + "\n\n" +
                                "------------------------------" +
                                '\n' +
                                new BuildInfo(WiperApplication.getInstance()).toString();
                        sendReport(activity, text);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private ListenableFuture<File> collectLogs()
    {
        return WiperApplication.getInstance().executor.submit(new Callable<File>()
        {
            @Override
            public File call() throws IOException
            {
                final File logDir = LoggerConfiguration.logDirectory();
                // The archive always has the same name and folder.
                final File report = new File(getReportDir(WiperApplication.getInstance()).getAbsolutePath() + File.separator + "tech_report.zip");
                // Lists the collected files in the debug log before zipping, to show what the
                // report contains.
                log.debug("Log files: {}", AndroidFileUtils.listFilesRecursively(logDir));
                AndroidFileUtils.zipFiles(logDir, report);
                return report;
            }
        });
    }

    /**
     * Returns false instead of throwing when no installed app can handle the email intent.
     */
    public boolean sendReport(Context context, String whatHappened, File logsAndData)
    {
        boolean result;
        final String subjectString = context.getString(R.string.support_request_title);

        EmailContent emailContent = new EmailContent();
        emailContent.setTo(Arrays.asList(emailAddress));
        emailContent.setSubject(subjectString);
        emailContent.setBody(whatHappened);
        emailContent.setAttachment(logsAndData);

        Intent sendMailIntent = EmailIntentBuilder.build(context, emailContent, subjectString);
        // NEW_TASK is required when startActivity is called from a context that is not an
        // Activity, which this method accepts.
        sendMailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        result = true;
        try
        {
            context.startActivity(sendMailIntent);
        }
        catch (ActivityNotFoundException ex)
        {
            result = false;
            log.debug("Failed to launch activity to send email", ex);
        }

        return result;
    }

    private void sendReport(final Context context, final String userDescription)
    {
        final ListenableFuture<File> logFile = collectLogs();
        // The host activity is captured now because the callback runs after the zip finishes, when
        // this fragment may already be detached.
        final Activity hostActivity = getActivity();
        ProgressDialogFragment.show(getActivity(),
                getString(R.string.collecting_tech_report_title),
                getString(R.string.collecting_tech_report_text),
                logFile);

        // The callback runs on the application executor, and the dialog is dismissed with state
        // loss allowed since the activity state may already be saved by then.
        Futures.addCallback(logFile, new FutureCallback<File>()
        {
            @Override
            public void onSuccess(File result)
            {
                sendReport(context, userDescription, result);
                dismissAllowingStateLoss();
            }

            @Override
            public void onFailure(Throwable t)
            {
                log.error("Failed to create archived report due to error", t);
                dismissAllowingStateLoss();
                Android.showErrorDialog(hostActivity, hostActivity.getString(R.string.collecting_tech_report_error, 20));
            }
        }, WiperApplication.getInstance().getExecutor());
    }

}
