/*
 * Asks the account controller which of a list of user identifiers have accounts, with an optional
 * sim_country. Request splits the identifiers into chunks of at most 256 and sends one exists
 * command per chunk. setCommandResults joins the item lists of the command results in command
 * order, and buildResult then pairs each identifier with the item at the same position to fill a
 * map. Each Item holds either an account or an error.
 */
package com.ralvera.core.protocol.request.account;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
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
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.UserIdentifier;

public class Exists
{

  /**
   * Guava Function that turns one chunk of identifiers into a Command; an absent simCountry
   * becomes null, which Command's NON_NULL setting leaves out of the JSON.
   */
  private static class CommandCreator implements Function<List<UserIdentifier>, Command>
  {
    private final Optional<String> simCountry;


    @Override
    public Command apply(List<UserIdentifier> input)
    {
      return new Command(input, simCountry.orNull());
    }


    private CommandCreator(Optional<String> simCountry)
    {
      this.simCountry = simCountry;
    }


    public static CommandCreator of(Optional<String> simCountry)
    {
      return new CommandCreator(simCountry);
    }
  }

  public static class Item
  {
    @JsonProperty
    private TAccountFull account;

    @JsonProperty
    private TError error;


    public Optional<TAccountFull> getAccountOption()
    {
      return Optional.fromNullable(account);
    }


    /**
     * Throws WiperApiException carrying the error when one is set; otherwise returns the account
     * field as read.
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

    /**
     * Stays empty until buildMap runs, which buildResult does right after parsing.
     */
    private Map<UserIdentifier, Item> dataMap = Collections.emptyMap();


    @Override
    public void setCommandResults(List<Command.Result> commandResults) throws JsonProcessingException
    {
      // Results come in command order, so appending them keeps the items aligned with the original
      // identifier list.
      for (Command.Result result : commandResults)
        data.addAll(result.data);
    }


    // identifiers and response items are matched by position
    private Result buildMap(List<UserIdentifier> identifiers)
    {
      int size = identifiers.size();
      dataMap = Maps.newHashMapWithExpectedSize(size);

      // Requires data to hold at least as many items as there are identifiers, or get throws
      // IndexOutOfBoundsException. If an identifier appears twice, the later item replaces the
      // earlier one. With identifiers x, y, z and items a, b, c, y maps to b.
      for (int i = 0; i < size; ++i)
        dataMap.put(identifiers.get(i), data.get(i));

      return this;
    }


    public List<Item> getData()
    {
      return data;
    }


    public Map<UserIdentifier, Item> getDataMap()
    {
      return dataMap;
    }

  }


  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Command extends AbstractCommand
  {
    @JsonProperty
    private final List<UserIdentifier> users;

    @JsonProperty("sim_country")
    private final String simCountry;


    @Override
    public String getType()
    {
      return "exists";
    }


    @EqualsAndHashCode(callSuper = true) @ToString(callSuper = true) @Getter
    public static class Result extends CommandResult
    {
      @JsonProperty
      private List<Item> data;
    }


    public Command(List<UserIdentifier> users, String simCountry)
    {
      this.users = users;
      this.simCountry = simCountry;
    }
  }


  public static class Request extends ApiRequest<Result>
  {
    private static final int PARTITION_SIZE = 256;

    private final List<UserIdentifier> users;
    private final Optional<String> simCountry;


    @Override
    public Controller getController()
    {
      return Controller.account;
    }


    @Override
    public Collection<? extends AbstractCommand> getCommands()
    {
      // Lists.transform returns a lazy view, so a new Command is built each time an element is
      // read. For 600 identifiers the partitions hold 256, 256 and 88, giving three commands.
      return Lists.transform(
          Lists.partition(users, PARTITION_SIZE),
          CommandCreator.of(simCountry));
    }


    @Override
    public Result buildResult(String responseData) throws IOException, WiperApiException
    {
      // Parses the whole response, then keys the items by this request's identifiers.
      return getObjectMapper()
          .readValue(responseData, Result.class)
          .buildMap(users);
    }



    public Request(List<UserIdentifier> users, Optional<String> simCountry)
    {
      this.users = users;
      this.simCountry = simCountry;
    }
  }

}
