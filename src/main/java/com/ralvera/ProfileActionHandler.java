/*
 * Callback for running a typed profile action on a set of accounts, given the view that triggered
 * it.
 */
package com.ralvera;

import android.view.View;

import com.ralvera.android.ui.contacts.profile.view.AbstractProfileActionView;
import com.ralvera.core.struct.TAccount;

import java.util.Set;

public interface ProfileActionHandler {

	void onProfileAction(Set<? extends TAccount> accounts, View actionView, AbstractProfileActionView.ActionType actionType);
}
