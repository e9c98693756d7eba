/*
 * Carries an API error and server-side error details alongside the message. The constructors
 * convert the protocol structs TError and TServerError into ApiError and ServerError, and
 * getMessage appends both to the base text.
 */
package com.ralvera.core.connection;

import com.ralvera.ApiError;
import com.ralvera.ServerError;
import com.ralvera.StringUtils2;
import com.ralvera.core.struct.TError;
import com.ralvera.core.struct.TServerError;

public class WiperApiException extends Exception {

  private static final long serialVersionUID = -6469786690115175221L;

  private final ApiError error;
  private final ServerError serverError;

  public WiperApiException(String msg) {
    this(msg, (ApiError) null, null);
  }

  public WiperApiException(String msg, ApiError error) {
    this(msg, error, null);
  }

  public WiperApiException(String msg, TError error) {
    this(msg, error, null);
  }

  public WiperApiException(String msg, TError error, TServerError serverError) {
    // Each part is converted only when its struct is non-null, so a null input leaves that field
    // null.
    this(msg, error == null ? null : new ApiError(error.getCode(), error.getDescription(), error.getField()),
        serverError == null ? null : ServerError.of(serverError.getCatchData(), serverError.getRequestBody(), serverError.getStacktrace()));
  }

  public WiperApiException(String msg, ApiError error, ServerError serverError) {
    super(msg);
    this.error = error;
    this.serverError = serverError;
  }

  private String getCausedByDescription() {
    StringBuilder sb = new StringBuilder();

    if (error != null) {
      sb.append("\nCaused by TError: ").append(error.code).append(" - ").append(error.description);
      if (StringUtils2.isNotBlank(error.field)) {
        sb.append(" (field: '").append(error.field).append("')");
      }
    }

    // An empty server error adds nothing.
    if (serverError != null && ! serverError.isEmpty()) {
      sb.append('\n').append(serverError.toString());
    }

    return sb.toString();
  }

  public static int getErrorCode(Throwable e) {
    if (e instanceof WiperApiException) {
      ApiError error = ((WiperApiException) e).getError();
      // Any other throwable, or an exception without an ApiError, yields -1, so isErrorWithCode(e,
      // -1) is true for those as well.
      return error != null ? error.code : -1;
    }
    return -1;
  }

  public static boolean isErrorWithCode(Throwable e, int code) {
    return getErrorCode(e) == code;
  }

  public ApiError getError() {
    return error;
  }

  @Override
  public String getMessage() {
    // With code 42, description Bad and no field, the result is the message, a space, then a new
    // line and Caused by TError: 42 - Bad.
    return super.getMessage() + ' ' + getCausedByDescription();
  }

  public ServerError getServerError() {
    return serverError;
  }
}
