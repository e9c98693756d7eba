/*
 * Sends one fb_exists command with a token to the account controller and collects the returned
 * items, each holding either an account or an error. Result joins the item list of every command
 * result into one list, in order. With the single command that Request builds, this is just that
 * command's list. Callers read each Item through getAccount, which throws on an error, or check
 * isError first.
 */
package com.ralvera.core.protocol.request.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;
import com.ralvera.core.connection.WiperApiConnection.Controller;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.ApiRequest;
import com.ralvera.core.protocol.request.ApiResponse;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.struct.TError;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import com.ralvera.core.struct.TAccountFull;

public class FBExists
{

  public static class Item
  {
    @JsonProperty private TAccountFull account;

    @JsonProperty private TError error;


    /**
     * Throws WiperApiException carrying the error if one is present, and otherwise returns the
     * parsed account.
     */
    public TAccountFull getAccount() throws WiperApiException
    {
      if (error != null)
        throw (new WiperApiException("", error));
      return account;
    }


    public boolean isError()
    {
      return (error != null);
    }
  }


  public static class Result extends ApiResponse<List<Command.Result>>
  {
    private final List<Item> data = Lists.newArrayList();


    @Override
    public void setCommandResults(List<Command.Result> commandResults) throws JsonProcessingException
    {
      // Items are appended per command result, in the order the results arrive.
      for (Command.Result result : commandResults)
        data.addAll(result.data);
    }


    public List<Item> getData()
    {
      return data;
    }

  }


  public static class Command extends AbstractCommand
  {
    @JsonProperty("token")
    private final String token;


    @Override
    public String getType()
    {
      return "fb_exists";
    }


    @EqualsAndHashCode(callSuper = true) @ToString(callSuper = true) @Getter
    public static class Result extends CommandResult
    {
      /**
       * The response's data array, read as one Item per entry.
       */
      @JsonProperty
      private List<Item> data;
    }


    public Command(String token)
    {
      this.token = token;
    }

  }


  public static class Request extends ApiRequest<Result>
  {

    private final String token;


    @Override
    public Collection<? extends AbstractCommand> getCommands()
    {
      // A single Command built from the token is the only command this request sends.
      return Collections.singleton(new Command(token));
    }


    @Override
    public Controller getController()
    {
      return Controller.account;
    }


    @Override
    public Result buildResult(String responseData) throws IOException, WiperApiException
    {
      return getObjectMapper().readValue(responseData, Result.class);
    }


    public Request(String token)
    {
      this.token = token;
    }
  }

}
