/*
 * Shows a non-cancelable, indeterminate progress dialog that closes itself once a given future
 * completes. The static show methods build the fragment with title, text and future and add it
 * under TAG; the int overload first resolves both string resources. The instance is retained, so
 * the same title, text and future outlive activity recreation while the dialog itself is rebuilt.
 * The no-argument constructor gives empty texts and an already finished future, so an instance
 * created that way dismisses itself as soon as its dialog is built.
 */
package com.ralvera.android.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.utils.CodeStyle;
import com.ralvera.GeneralUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Modal progress dialog with message */
@SuppressLint("ValidFragment")
public class ProgressDialogFragment extends DialogFragment {
    public static final String TAG = "dialog";
    private static final Logger log = LoggerFactory.getLogger(ProgressDialogFragment.class);

    private final String title;
    private final String text;
    private final ListenableFuture<?> task;

    private final TaskCallback callback = new TaskCallback();

    public ProgressDialogFragment() {
        this.title = "";
        this.text = "";
        this.task = Futures.immediateFuture(GeneralUtils.nullVoid);
    }

    public ProgressDialogFragment(String title, String text, ListenableFuture<?> task) {
        this.title = title;
        this.text = text;
        this.task = task;

        // Blocks back-button and outside-touch dismissal at the fragment level; the dialog is also
        // made non-cancelable below.
        this.setCancelable(false);
    }

    public static void show(Activity activity, int title, int text, ListenableFuture<?> task) {
        Resources resources = activity.getResources();
        ProgressDialogFragment.show(activity, resources.getString(title), resources.getString(text), task);
    }

    public static void show(Activity activity, String title, String text, ListenableFuture<?> task) {
        DialogFragment fragment = new ProgressDialogFragment(title, text, task);
        fragment.show(activity.getFragmentManager(), TAG);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Keeps this instance, with its final fields, across configuration changes instead of
        // recreating it through the no-argument constructor.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(this.title);
        progressDialog.setMessage(this.text);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Runs each time a dialog is built, so each rebuilt dialog registers the dismiss callback
        // on the same future through the application executor.
        task.addListener(callback, WiperApplication.getInstance().getExecutor());
        if (task.isDone()) {
            WiperApplication.getInstance().getExecutor().post(callback);
        }

        return progressDialog;
    }

    private class TaskCallback implements Runnable {
        @Override
        public void run() {
            try {
                // Dismissing while state loss is allowed lets the callback run after the activity
                // has saved its state; any exception here is swallowed so a late completion cannot
                // crash the app.
                dismissAllowingStateLoss();
            } catch (Exception e) {
                CodeStyle.noop(e);
            }
        }
    }
}
