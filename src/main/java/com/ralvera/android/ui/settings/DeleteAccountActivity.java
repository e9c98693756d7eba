/*
 * Deletes the account after the user confirms. The confirm listener sends a delete request for the
 * current session and shows a progress dialog bound to the resulting future. The request's
 * response is discarded, and the future then continues into starting the client for the same
 * session. On success an analytics event is tracked before the logout callback takes over. On
 * failure the error is logged and shown.
 */
package com.ralvera.android.ui.settings;

import android.content.DialogInterface;

import com.ralvera.AnalyticsEvents;
import com.ralvera.AndroidHelpers;
import com.ralvera.DeleteCommands;
import com.ralvera.Futures;
import com.ralvera.GeneralUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.LogoutCallback;
import com.ralvera.ProgressDialogFragment;
import com.ralvera.WiperClient;
import com.ralvera.WiperClientStarter;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.util.activity.WiperActivity;

import javax.annotation.ParametersAreNonnullByDefault;

public class DeleteAccountActivity extends WiperActivity {

	/**
	 * Created with the activity itself, so the listener's activity and DeleteAccountActivity.this
	 * are the same instance. The generated subclass wires it to a confirmation dialog's positive
	 * button.
	 */
	final DeleteAccountClickListener clickListener = new DeleteAccountClickListener(this);

	final class DeleteAccountClickListener implements DialogInterface.OnClickListener {

        private final WiperActivity activity;

		public DeleteAccountClickListener(WiperActivity activity) {
            this.activity = activity;
        }

        @Override
		public final void onClick(DialogInterface dialog, int which) {
            WiperApplication application = WiperApplication.getInstance();
            WiperClient session = application.getCurrentSession();

            // NullVoidFunction turns the delete response into a Void, then WiperClientStarter
            // continues asynchronously with the session. The result completes only after both
            // steps and fails if either fails.
            ListenableFuture<Void> result = Futures.transformAsync(Futures.transform(session.api.getWiperApiConnection().executeRequest(new DeleteCommands.DeleteRequest(session.getSession().getId())), GeneralUtils.NullVoidFunction.instance), new WiperClientStarter(session));

            ProgressDialogFragment.showWithResources(DeleteAccountActivity.this, R.string.delete_account, R.string.deleting_account, result);

            // The callbacks run on the application's executor. onFailure does not call super, so a
            // failed deletion skips the inherited failure handling of LogoutCallback.
            Futures.addCallback(result, new LogoutCallback(application, activity, session) {
                @Override
                public final void onFailure(Throwable t) {
                    DeleteAccountActivity.this.logger.error("Failed to delete account: {}", GeneralUtils.describeThrowable(t));
                    AndroidHelpers.showError(activity, activity.getString(R.string.failed_to_delete_account));
                }

                @Override
                @ParametersAreNonnullByDefault
                public final void onSuccess(Void result) {
                    // Tracking comes before super.onSuccess, so the event is recorded before the
                    // callback's inherited success handling runs.
                    activity.trackEvent(AnalyticsEvents.DELETED_ACCOUNT);
                    super.onSuccess(result);
                }
            }, application.getExecutor());
		}
    }
}
