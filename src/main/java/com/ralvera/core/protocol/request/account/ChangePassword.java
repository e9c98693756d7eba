/*
 * Builds the account controller's change_password call. Request holds one Command whose two fields
 * are sent as current_password and new_password, and Result reads a boolean from the response's
 * data field. Request has no public constructor, so forConfirmationToken is the only way to build
 * one, and getCommand returns that same stored Command on every call.
 */
package com.ralvera.core.protocol.request.account;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

public class ChangePassword
{

  @EqualsAndHashCode(callSuper = true) @ToString(callSuper = true) @Getter @Setter
  public static class Result extends CommandResult
  {
    /**
     * The response's data value is read as a boolean, so data true becomes success true.
     */
    @JsonProperty("data")
    private boolean success;
  }


  /**
   * NON_NULL leaves any unset password field out of the JSON rather than sending null.
   */
  @EqualsAndHashCode(callSuper = true) @ToString(callSuper = true)
  @Getter @Setter
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Command extends AbstractCommand
  {
    @JsonProperty("current_password")
    private String currentPassword;

    @JsonProperty("new_password")
    private String newPassword;

    @Override
    public String getType()
    {
      return "change_password";
    }
  }


  public static class Request extends SingleCommandRequest<Result>
  {
    private Command command;


    public static Request forConfirmationToken(String confirmToken, String newPass)
    {
      Request result = new Request();
      result.command = new Command();
      // The confirmation token goes into the current_password slot, so it is sent under that name.
      result.command.currentPassword = confirmToken;
      result.command.newPassword = newPass;
      return result;
    }


    @Override
    protected AbstractCommand getCommand()
    {
      return command;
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
