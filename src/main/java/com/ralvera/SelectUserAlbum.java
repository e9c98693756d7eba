/*
 * Loads the album items of the current user, or of a given account, from the user_album
 * controller. SelectUserAlbumRequest picks one of two select commands depending on whether an
 * account id is present, and the response is parsed into SelectUserAlbumResult. The public
 * getUserAlbum function then reduces such a result to the list of its item ids by applying
 * ItemIdExtractor to each item.
 */
package com.ralvera;

import com.google.common.collect.FluentIterable;
import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.core.connection.WiperApiConnection.Controller;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

/**
 * Loads user album items.
 */
public final class SelectUserAlbum {

    static final class ItemIdExtractor implements Function<UserAlbumItem, FlakeId> {
        private ItemIdExtractor() {
        }

        @Override public final FlakeId apply( UserAlbumItem item ) {
            return item.itemId;
        }
    }

    /**
     * getItemID is read only inside apply, so declaring it after this field is harmless: static
     * initialization has finished before any call can run.
     */
    public static final AlbumItemIdsFunction getUserAlbum = new AlbumItemIdsFunction();

    public static final class AlbumItemIdsFunction implements Function<SelectUserAlbumResult, ImmutableList<FlakeId>> {
        private AlbumItemIdsFunction() {
        }

        @Override public final ImmutableList<FlakeId> apply( SelectUserAlbumResult result ) {
            // transform gives a lazy view, and copyOf turns it into a snapshot. A null album list
            // or a null item id makes Guava throw NullPointerException.
            return ImmutableList.copyOf(FluentIterable.from(result.getAlbumItems()).transform(getItemID));
        }
    }


    private static final ItemIdExtractor getItemID = new ItemIdExtractor();


    static final class SelectUserAlbumForAccountCommand extends ApiCommand {
        @JsonProperty("account_id") private final AccountId accountID;
        public SelectUserAlbumForAccountCommand(AccountId accountID) {
            this.accountID = accountID;
        }

        @Override public final String getType() {
            return "select";}
    }


    static final class SelectUserAlbumCommand extends ApiCommand {
        private SelectUserAlbumCommand() {
        }

        @Override public final String getType() {
            return "select";
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class SelectUserAlbumResult extends CommandResult {
        @JsonProperty("data") private List<UserAlbumItem> albumItems;

        @Override public String toString() {
            return "SelectUserAlbumItems.Result(albumItems=" + getAlbumItems() + ")";
        }
    }


    public static final class SelectUserAlbumRequest extends TypedApiRequest<SelectUserAlbumResult> {
        @NonNull private final Optional<AccountId> accountID;


        public SelectUserAlbumRequest( @NonNull Optional<AccountId> accountID ) {
            this.accountID = accountID;
        }

        /**
         * Optional.of(id) yields a command serialized with account_id, and Optional.absent()
         * yields one with no fields. Both use type select, and a new command is built on each
         * call.
         */
        @Override protected final ApiCommand getCommand() {
            return accountID.isPresent()
                    ? new SelectUserAlbumForAccountCommand(accountID.get())
                    : new SelectUserAlbumCommand();
        }

        @Override protected final Class<? extends SelectUserAlbumResult> getResultClass() {
            return SelectUserAlbumResult.class;
        }

        @Override public final Controller getController() {
            return Controller.user_album;
        }
    }

}
