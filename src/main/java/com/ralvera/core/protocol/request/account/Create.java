/*
 * Builds the account controller's create call, which sends name, email and password and maps the
 * response's data object onto a TAccountFull. Request keeps the three values, which Lombok checks
 * for null, and turns them into a new Command each time getCommand runs. Result exposes the
 * account only through its getter.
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
import com.ralvera.core.struct.TAccountFull;

public class Create
{

  @EqualsAndHashCode(callSuper = true)
  @ToString(callSuper = true)
  @Getter
  public static class Result extends CommandResult
  {
    /**
     * The whole data object of the response is read as the created account.
     */
    @JsonProperty("data")
    private TAccountFull userAccount;
  }

  public static class Command extends AbstractCommand
  {

    @JsonProperty
    private final String name;

    @JsonProperty
    private final String email;

    @JsonProperty
    private final String password;


    @Override
    public String getType()
    {
      return "create";
    }


    public Command(final String name, final String email, final String password)
    {
      this.name = name;
      this.email = email;
      this.password = password;
    }
  }


  /**
   * The generated constructor takes name, email and password in field order, and a null for any of
   * them throws NullPointerException.
   */
  @RequiredArgsConstructor
  public static class Request extends SingleCommandRequest<Result>
  {
    @NonNull
    private final String name;

    @NonNull
    private final String email;

    @NonNull
    private final String password;


    @Override
    protected AbstractCommand getCommand()
    {
      return new Command(this.name, this.email, this.password);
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
