/*
 * Builds the account controller's confirm_registration call from an email and a pin, sent as the
 * email and key fields. Request stores both values and builds a new Command on each getCommand
 * call, and Result reads already_confirmed from the response.
 */
package com.ralvera.core.protocol.request.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

public class ConfirmRegistration
{
  @EqualsAndHashCode(callSuper = true) @ToString(callSuper = true) @Getter
  public static class Result extends CommandResult
  {
    @JsonProperty("already_confirmed")
    private boolean alreadyConfirmed;
  }

  public static class Command extends AbstractCommand
  {
    @JsonProperty
    private final String email;

    /**
     * Serialized under the name key, not pin.
     */
    @JsonProperty("key")
    private final String pin;


    @Override
    public String getType()
    {
      return "confirm_registration";
    }


    public Command(String email, String pin)
    {
      this.email = email;
      this.pin = pin;
    }
  }

  @RequiredArgsConstructor
  public static class Request extends SingleCommandRequest<Result>
  {
    @NonNull
    private final String email;

    @NonNull
    private final String pin;


    @Override
    protected AbstractCommand getCommand()
    {
      return new Command(email, pin);
    }


    @Override
    protected Class<? extends Result> getResultClass()
    {
      return Result.class;
    }


    @Override
    public Controller getController()
    {
      return Controller.account;
    }
  }
}
