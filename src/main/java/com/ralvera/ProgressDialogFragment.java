/*
 * Shows an indeterminate progress dialog that can't be cancelled while a ListenableFuture runs,
 * and dismisses it once the future completes. The future is hooked up when the dialog is created.
 * A Dismisser runs on the application executor when the future completes, and is also posted
 * directly if the future had already finished. The instance is retained, so the title, message and
 * future survive activity recreation.
 */
package com.ralvera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;

import com.ralvera.android.app.WiperApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * A simple progress-dialog fragment that will automatically dismiss once the given future is complete.
 */
@SuppressLint("ValidFragment")
public class ProgressDialogFragment extends DialogFragment {

	private static final Logger LOG = LoggerFactory.getLogger(ProgressDialogFragment.class);

	/**
	 * One runnable, shared by the future's listener and the direct post.
	 */
	private final Dismisser dismisser= new Dismisser();

	private final String title;
	private final String message;

	private final ListenableFuture<?> task;

	/**
	 * Use {@link #showWithText(Activity, String, String, TaskFuture)}.
	 */
	public ProgressDialogFragment() {
		// Used when the framework creates the fragment: empty texts and an already finished
		// future, so the dialog dismisses itself at once.
		this.title = "";
		this.message = "";
		this.task = Futures.immediateFuture(GeneralUtils.nullVoid);
	}

	private ProgressDialogFragment(String title, String message, ListenableFuture<?> task) {
		this.title = title;
		this.message = message;
		this.task = task;
		// Back and outside taps don't close it; only the future completing does.
		setCancelable(false);
	}

	public static void showWithResources(Activity activity, int titleId, int messageId, ListenableFuture<?> task) {
		Resources res = activity.getResources();
		showWithText(activity, res.getString(titleId), res.getString(messageId), task);
	}

	public static void showWithText(Activity activity, String title, String message, ListenableFuture<?> task) {
		// A finished task shows no dialog at all.
		if (!task.isDone()) {
			new ProgressDialogFragment(title, message, task).show(activity.getFragmentManager(), "dialog");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps these fields, including the future, when the activity is recreated.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);

		// Runs dismisser on the application executor once the future completes.
		task.addListener(dismisser, WiperApplication.getInstance().getExecutor());
		if (task.isDone()) {
			WiperApplication.getInstance().getExecutor().post(dismisser);
		}

		return dialog;
	}

	final class Dismisser implements Runnable {

		@Override
		public void run() {
			try {
				// Allowing state loss lets completion after onSaveInstanceState still close the
				// dialog; any exception from the dismissal is ignored.
				dismissAllowingStateLoss();
			}
			catch (Exception ignored) {
			}
		}

	}

}
