/*
 * Outcome of trying to obtain a client, holding either the client or the error, together with
 * static access to a single process-wide account slot created when the class is first loaded.
 */
package com.ralvera;

import com.ralvera.android.app.account.WiperAccount;
import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;

import javax.annotation.Nullable;

public class PurchaseResult {
	/**
	 * Built from the application instance during class loading, so WiperApplication must exist
	 * before this class is first used.
	 */
	private static final AccountController accountSlot = BackupAwareAccountController.create(WiperApplication.getInstance());
	/**
	 * EMPTY holds neither a client nor an error.
	 */
	public static final PurchaseResult EMPTY = new PurchaseResult(Optional.<WiperClient>absent(), Optional.<Throwable>absent());

	public final Optional<WiperClient> client;
	final Optional<Throwable> error;

	private PurchaseResult(Optional<WiperClient> client, Optional<Throwable> error){
		this.client = client;
		this.error = error;
	}

	public static PurchaseResult success(WiperClient client){
		return new PurchaseResult(Optional.of(client), Optional.<Throwable>absent());
	}

	public static PurchaseResult failure(Throwable error){
		return new PurchaseResult(Optional.<WiperClient>absent(), Optional.of(error));
	}

	public static boolean hasAccount(){
		return PurchaseResult.accountSlot.getAccount() != null;
	}

	@Nullable
	public static WiperAccount getAccount(){
		return accountSlot.getAccount();
	}

	public static AccountController getAccountSlot(){
		return accountSlot;
	}


}
