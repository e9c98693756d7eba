/*
 * Describes a sort order for movie listings as a field plus a direction, serialized under "field"
 * and "direction". toString renders it as, for example, "created : desc". newest and featured are
 * presets that both sort descending, on created and featured respectively, and of builds any other
 * combination.
 */
package com.ralvera.core.protocol.request.movie;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public final class MovieOrder {

    /**
     * Both fields are final, so Lombok generates only getters here and no chained setters.
     */
    @JsonProperty("field") private final Field field;
    @JsonProperty("direction") private final Direction direction;

    public MovieOrder(@JsonProperty("field") Field field,
                      @JsonProperty("direction") Direction direction) {
        this.field = field;
        this.direction = direction;
    }

    public static MovieOrder newest() {
        return of(Field.created, Direction.desc);
    }

    public static MovieOrder featured() {
        return new MovieOrder(Field.featured, Direction.desc);
    }

    public static MovieOrder of(Field field, Direction direction) {
        return new MovieOrder(field, direction);
    }

    @Override
    public final String toString() {
        return field + " : " + direction;
    }

    public enum Field {
        created, user_rating, featured
    }

    public enum Direction {
        asc, desc
    }
}
