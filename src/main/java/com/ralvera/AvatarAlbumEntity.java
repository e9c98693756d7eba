/*
 * ORMLite row in avatar_album that keeps one account's album as a single comma-joined string of
 * FlakeId text forms, keyed by the account id.
 */
package com.ralvera;

import com.google.common.base.Splitter;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@DatabaseTable(tableName = "avatar_album")
@EqualsAndHashCode
@NoArgsConstructor
public class AvatarAlbumEntity implements Identifiable<AccountId> {

    @DatabaseField(columnName = "id", id = true, persisterClass = UAccountIDPersister.class)
    private AccountId accountID;

    @DatabaseField(columnName = "items")
    private String albumItems;

    /**
     * Function form of getAlbumItems, used with Optional.transform when AvatarAlbumCache loads a
     * row.
     */
    public static final AlbumItemsExtractor getAlbumItems =
            new AlbumItemsExtractor();

    public AvatarAlbumEntity(AccountId accountID, ImmutableList<FlakeId> albumItems) {
        final ImmutableList<String> encodedAlbum =
                ImmutableList.copyOf(FluentIterable.from(albumItems).transform(FlakeId.TO_STRING));
        // Example: ids a, b, c are stored as a,b,c; an id whose text held a comma would not split
        // back into the same list.
        this.albumItems = Joiner.on(',').join(encodedAlbum);
        this.accountID = accountID;
    }

    public ImmutableList<FlakeId> getAlbumItems() {
        // The empty guard is needed because Splitter yields one empty token for an empty string,
        // which FROM_STRING would otherwise be asked to parse.
        return StringUtils2.isEmpty(this.albumItems) ?
                    ImmutableList.<FlakeId>of() :
                    ImmutableList.copyOf(
                            FluentIterable.from(ImmutableList.copyOf(Splitter.on(',').split(this.albumItems)))
                                .transform(FlakeId.FROM_STRING)
                    );
    }

    @Override
    public AccountId getID() {
        return accountID;
    }

    static final class AlbumItemsExtractor implements Function<AvatarAlbumEntity, ImmutableList<FlakeId>> {

        @Override
        public final ImmutableList<FlakeId> apply(AvatarAlbumEntity input) {
            return input.getAlbumItems();
        }
    }
}
