package com.ralvera;

import com.google.common.base.Function;
import com.ralvera.core.connection.WiperApiConnection;

final public class WiperApiProvider
{
	final public WiperClientApi session;
	/**
	 * Discards the command result, always yielding the null Void.
	 */
	public static final Function<CommandResult, Void> identityFunction = new Function()
	{
		@Override
		public final Object apply(final Object arg)
		{
			return GeneralUtils.nullVoid;
		}
	};

	private WiperApiProvider(final WiperClientApi session)
	{
		this.session = session;
	}

	public static WiperApiProvider create(final WiperClientApi session)
	{
		return new WiperApiProvider(session);
	}

	public final WiperApiConnection getConnection()
	{
		return this.session.getWiperApi();
	}
}
