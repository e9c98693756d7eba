/*
 * Database row for one feed, holding the feed ID as the key and its movie IDs as a single column
 * written by MovieIDPersister; Lombok generates the accessors, equality and both constructors.
 */
package com.ralvera;

import com.ralvera.core.db.persister.MovieIDPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@DatabaseTable(tableName = "feed_movie")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FeedMovies implements Identifiable<String> {

    @DatabaseField(columnName = "id", id = true)
    private String ID;

    @DatabaseField(columnName = "movies", persisterClass = MovieIDPersister.class)
    private List<Long> movieIDs;

    public static FeedMovies of(String ID, List<Long> movieIDs) {
        return new FeedMovies(ID, movieIDs);
    }

}
