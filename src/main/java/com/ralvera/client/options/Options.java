/*
 * Exposes client limits read from the context, and on construction registers an options sync
 * adapter with the sync manager under the Wiper API resource type. Each getter reads the context
 * again on every call, so nothing is cached here.
 */
package com.ralvera.client.options;

import com.ralvera.client.WiperClientContext;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.struct.FacebookThrottling;

import org.apache.commons.lang3.Validate;

public class Options {

	public static final long DEFAULT_MAX_ATTACHMENT_SIZE_MB = 100;

	private final WiperClientContext context;
	private final OptionsSyncAdapter optionsSyncAdapter;

	public Options(WiperClientContext context) {
		this.context = Validate.notNull(context);
		this.optionsSyncAdapter = new OptionsSyncAdapter(this.context);
		
		this.context.getSyncManager().addSyncAdapter(SyncManager.ResourceType.WiperApi, new OptionsSyncAdapter(this.context));
	}
	
	public FacebookThrottling getFacebookThrottling() {
		return context.getServerInfo().getFacebookThrottling();
	}
	
	public long getMaxAttachmentSize() {
		// Falls back to the 100 MB default when the context holds no value, then scales megabytes
		// to bytes: 100 * 1024 * 1024 = 104,857,600.
		long sizeMB = context.getMaxAttachmentSizeMB().or(DEFAULT_MAX_ATTACHMENT_SIZE_MB);
		return sizeMB * 1024L * 1024L;
	}
}
