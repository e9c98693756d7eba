/*
 * An unchecked exception that carries one of four int codes. isErrorCode tests any throwable for a
 * given code. reportError acts only for API_UNAVAILABLE, sending a subscription-error analytics
 * event and passing the exception to ErrorReporter; every other code is ignored.
 */
package com.ralvera.android.utils;

import com.ralvera.AnalyticsEvents;
import com.ralvera.ErrorReporter;
import com.ralvera.android.app.WiperApplication;

public class ErrorCodeException extends IllegalStateException {

    public static final transient int NO_GPLAY = 1;
    public static final transient int NO_SERVICES = 2;
    public static final transient int DUPLICATION = 3;
    public static final transient int API_UNAVAILABLE = 4;

    public final transient int errorCode;

    public ErrorCodeException(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * False for null and for any other exception type, since instanceof rejects them before the
     * cast.
     */
    public static boolean isErrorCode(int code, Throwable t) {
        return t instanceof ErrorCodeException
                && ((ErrorCodeException)t).errorCode == code;
    }

    public void reportError() {
        if (errorCode == API_UNAVAILABLE) {
            WiperApplication.getInstance().tracker.onEvent(AnalyticsEvents.subscriptionError());
            ErrorReporter.report(this);
        }
    }
}
