/*
 * Client that also tries to build the call manager at construction. If building it throws, the
 * error is logged and callController is absent, so callers must check it before use.
 */
package com.ralvera;

import android.content.Context;

import com.google.common.base.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallsController extends WiperClient2 {

    private static final Logger LOG = LoggerFactory.getLogger(CallsController.class);

    public final Optional<CallController3> callController;

    public CallsController(WiperClientApi api, WiperClientConfig config, Context androidContext) {
        super(api, config);
        callController = Optional.fromNullable(createCallController(api, androidContext));
    }

    private CallManager2 createCallController(WiperClientApi api, Context context) {
        CallManager2 manager;

        try {
            // Uses the contact, account and presence managers inherited from the base client, plus
            // a session supplier given the API's background executor.
            manager = new CallManager2(api, context, contactsManager, accountManager, presenceManager, new CallSessionSupplier(api.getBackgroundExecutor()));
        } catch (Exception e) {
            LOG.error("Failed to initialize Calls controller, calls will be unavailable. Error is: ", e);
            manager = null;
        }

        return manager;
    }

}
