/*
 * Dialog button listener that asks the account store to leave the fragment's room, reports the
 * result to analytics through a callback held weakly against the activity, and closes the activity
 * at once without waiting for the leave to finish.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import android.content.DialogInterface;

import com.ralvera.android.ui.util.activity.WiperActivity;

// On OK: leave the group
public final class LeaveGroupClickListener implements DialogInterface.OnClickListener {
	final WiperActivity activity;
	final GroupMembersFragment groupMembers;

    public LeaveGroupClickListener(GroupMembersFragment groupMembers, WiperActivity activity) {
        this.groupMembers = groupMembers;
        this.activity = activity;
    }

	@Override public void onClick(DialogInterface dialogInterface, int i) {
		ListenableFuture leaveGroupFuture = groupMembers.roomManager.leaveRoom(groupMembers.room);
		Futures.addCallback(leaveGroupFuture, WeakCallbacks.weakCallback(activity,
                TrackingFutureCallback.create(AnalyticsEvents.LEFT_GROUP)));

		activity.finish();
	}
}
