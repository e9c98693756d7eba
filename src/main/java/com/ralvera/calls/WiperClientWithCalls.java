/*
 * Extends the base client so that it also offers calls. The public constructor builds a default
 * context and delegates to the protected one, which creates a call controller once the superclass
 * constructor has run, handing it the inherited contacts, account and presence controllers. If
 * creating the controller throws, the error is logged and getCalls returns an absent Optional, so
 * the client still gets built.
 */
package com.ralvera.calls;

import android.content.Context;

import com.google.common.base.Optional;
import com.ralvera.calls.controller.WiperCallsController;
import com.ralvera.calls.webrtc.WebRtcSupplier;
import com.ralvera.client.WiperClient;
import com.ralvera.client.WiperClientConfig;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.calls.Calls;
import com.ralvera.core.connection.UserProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperClientWithCalls extends WiperClient {

	private static final Logger log = LoggerFactory.getLogger(WiperClientWithCalls.class);
	private final Optional<Calls> calls;

	
	public WiperClientWithCalls(UserProfile userProfile, WiperClientConfig clientConfig, Context appContext) {
		this(createDefaultContext(userProfile, clientConfig), clientConfig, appContext);	}
	
	protected WiperClientWithCalls(WiperClientContext wiperContext, WiperClientConfig config, Context appContext) {
		super(wiperContext, config);

		calls = Optional.fromNullable(createCallsController(wiperContext, appContext));
	}

	/**
	 * Called from the constructor only after super(...) has returned, so the inherited controller
	 * getters can be used here; any exception becomes null, which Optional.fromNullable turns into
	 * absent.
	 */
	private WiperCallsController createCallsController(WiperClientContext wiperContext, Context appContext) {
		try {
			return 	new WiperCallsController(wiperContext, appContext, this.getContactsController(), this.getAccountController(), this.getPresenceController().getPresenceStorage(), new WebRtcSupplier());

		} catch (Exception ex) {
			log.error("Failed to initialize Calls controller, calls will be unavailable. Error is: ", ex);		
			return null;
		}
	}
	
	@Override
	public Optional<Calls> getCalls() {
		return calls;
	}

}
