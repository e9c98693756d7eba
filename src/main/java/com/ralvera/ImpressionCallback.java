/*
 * Logs how a server-side impression update ended. A success is logged at info level and its result
 * is ignored. A failure is logged as an error together with GeneralUtils' description of the
 * throwable.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import javax.annotation.Nullable;

public final class ImpressionCallback implements FutureCallback<Object> {
	final MovieManager manager;

	public ImpressionCallback(final MovieManager manager) {
		this.manager = manager;
	}

	@Override
	public void onSuccess(@Nullable final Object result) {
		MovieManager.LOG.info("server update impression success");
	}

	@Override
	public void onFailure(final Throwable t) {
		MovieManager.LOG.error("filaed to update impression on server side, {}", GeneralUtils.describeThrowable(t));
	}
}
