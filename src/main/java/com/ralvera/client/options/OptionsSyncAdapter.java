/*
 * Pushes a fixed set of account options to the Wiper API whenever the sync manager runs this
 * adapter. The options never depend on client state, so every sync resends the same request.
 */
package com.ralvera.client.options;

import com.google.common.base.Functions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.protocol.request.account.SetOptions;
import com.ralvera.core.struct.TOptions;

import org.apache.commons.lang3.Validate;

public class OptionsSyncAdapter extends AbstractSyncAdapter {

	private final WiperClientContext context;
	
	
	public OptionsSyncAdapter(WiperClientContext context) {
		super(context.getCallbackExecutor());
		this.context = Validate.notNull(context);
	}

	@Override
	protected ListenableFuture<Boolean> doSync() {
		// The returned future becomes true once the SetOptions request completes; a failed request
		// fails this future too.
		return Futures.transform(
				context.getWiperApiConnection().executeRequest(SetOptions.to(enforcedOptions())), Functions.constant(true));	
	}
	
	/**
	 * Builds a fresh options struct on each call with the single flag "text_in_apns" set to true.
	 */
	private static TOptions enforcedOptions() {
		return new TOptions().with("text_in_apns", true);
	}

}
