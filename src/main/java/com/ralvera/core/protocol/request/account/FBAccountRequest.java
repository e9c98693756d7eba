/*
 * Looks up one account by name and Facebook id through the account controller's get_by_fbid
 * command. Request sends a single Command, and each command result carries one Item: an account
 * whose fields sit directly in the data object alongside an optional error. Result gathers these
 * items into a list with one entry per command result, so the single command here yields one
 * entry.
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

public class FBAccountRequest
{

  @EqualsAndHashCode(callSuper = true)
  public static class Item extends TAccountFull
  {
    @JsonProperty private TError error;

    /**
     * Returns this object itself as the account when no error is set, and throws WiperApiException
     * carrying the error otherwise.
     */
    public TAccountFull getAccount() throws WiperApiException
    {
      if (error != null)
        throw (new WiperApiException("", error));
      return this;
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
      // Uses add, not addAll, because each command result holds a single Item.
      for (Command.Result result : commandResults)
        data.add(result.data);
    }


    public List<Item> getData()
    {
      return data;
    }

  }


  public static class Command extends AbstractCommand
  {
    @JsonProperty("name")
    private final String name;

    /**
     * The friendId value is sent as facebook_id.
     */
    @JsonProperty("facebook_id")
    private final String friendId;


    @Override
    public String getType()
    {
      return "get_by_fbid";
    }


    @EqualsAndHashCode(callSuper = true) @ToString(callSuper = true) @Getter
    public static class Result extends CommandResult
    {
      @JsonProperty
      private Item data;
    }


    public Command(String name, String friendId)
    {
      this.name = name;
      this.friendId = friendId;
    }

  }


  public static class Request extends ApiRequest<Result>
  {

    private final String name;
    private final String friendId;


    @Override
    public Collection<? extends AbstractCommand> getCommands()
    {
      // Only one command is sent per request.
      return Collections.singleton(new Command(name, friendId));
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


    public Request(String name, String friendId)
    {
      this.name = name;
      this.friendId = friendId;
    }
  }

}
