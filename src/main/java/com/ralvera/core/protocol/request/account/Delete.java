/*
 * Builds the account controller's delete call for one AccountId, sent as id, and reads the reply
 * as a plain CommandResult with no extra fields. Command is private, so only Request can make one,
 * through Command.of.
 */
package com.ralvera.core.protocol.request.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.AccountId;
public class Delete
{

  private static class Command extends AbstractCommand
  {
    @JsonProperty("id")
    private final AccountId ID;


    @Override
    public String getType()
    {
      return "delete";
    }


    private Command(AccountId id)
    {
      this.ID = id;
    }


    public static Command of(AccountId ID)
    {
      return new Command(ID);
    }
  }


  public static class Request extends SingleCommandRequest<CommandResult>
  {
    private final AccountId ID;


    @Override
    protected AbstractCommand getCommand()
    {
      // A new Command wraps the stored id on each call.
      return Command.of(this.ID);
    }


    @Override
    protected Class<? extends CommandResult> getResultClass()
    {
      return CommandResult.class;
    }


    /**
     * Overrides the base request to report that delete needs no authentication.
     */
    @Override
    public boolean needsAuth()
    {
      return false;
    }


    @Override
    public Controller getController()
    {
      return Controller.account;
    }


    public Request(AccountId ID)
    {
      this.ID = ID;
    }

  }

}
