/*
 * Int constants for server error codes that client code checks for. Every value is distinct, so
 * each code maps to at most one name, and the constants are not listed in numeric order.
 */
package com.ralvera.core.protocol.request;

import com.ralvera.utils.CodeStyle;

/**
 * Expected errors from server
 */
@SuppressWarnings({"PointlessArithmeticExpression", "WeakerAccess"})
public final class ExpectedErrorCodes {

    // The private constructor keeps this holder of constants from being instantiated outside the
    // class.
    private ExpectedErrorCodes() {
        CodeStyle.stub();
    }

    public static final int AccountDisabled                = 104;

    public static final int AuthRequired                   = 106;

    public static final int DuplicatedPhone                = 124;

    public static final int DuplicatedSession              = 117;

    public static final int InternalServerError            = 119;

    public static final int InvalidCredentials             = 103;

    public static final int InvalidInput                   = 105;

    public static final int RestrictedDomainEmailError     = 204;

    public static final int SessionNotFound                = 109;

    /**
     * User email or phone registration is not confirmed
     */
    public static final int UserRegistrationIsNotConfirmed = 115;
    
}
