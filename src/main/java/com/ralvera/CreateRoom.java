/*
 * Creates a room through the "create" call on the room controller. A Request holds a name, an
 * avatar id and sets of admin and member account ids, and passes them through the Command.of
 * factory. The Command's class-level NON_NULL rule leaves any null field out of the JSON, so
 * optional parts can be omitted. Result carries the created TRoom from "data", and its static
 * getRoom function maps a Result to its room.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;
import com.ralvera.core.struct.TRoom;

import java.util.Set;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Creates a new room
 *
 */
@SuppressWarnings("unused")
public final class CreateRoom
{
    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult
    {
        public static final Function<Result,TRoom> getRoom = new Function<Result, TRoom>() {
            @Override
            public final TRoom apply(@Nonnull final Result result)
            {
                return result.getRoom();
            }
        };

        @JsonProperty("data")
        @Getter
        @Setter
        private TRoom room;
    }

    /**
     * With NON_NULL, a Command built with a null avatarID serializes only name, admins and
     * members, with no "avatar": null entry.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static final class Command extends ApiCommand
    {
        @JsonProperty("name")
        private final String name;

        @JsonProperty("avatar")
        private final FlakeId avatarID;

        @JsonProperty("admins")
        private final Set<AccountId> admins;

        @JsonProperty("members")
        private final Set<AccountId> members;

        /**
         * The constructor is private, so instances come only from of, which passes its arguments
         * through unchanged.
         */
        private Command(final String name,
                        final FlakeId avatarID,
                        final Set<AccountId> admins,
                        final Set<AccountId> members)
        {
            this.name = name;
            this.avatarID = avatarID;
            this.admins = admins;
            this.members = members;
        }

        public static Command of(final String name,
                                 final FlakeId avatarID,
                                 final Set<AccountId> admins,
                                 final Set<AccountId> members)
        {
            return new Command(name, avatarID, admins, members);
        }

        @Override
        public final String getType()
        {
            return "create";
        }
    }

    public static final class Request extends TypedApiRequest<Result>
    {
        private final String name;
        private final FlakeId avatarID;
        /**
         * The admin and member sets are kept as the references the caller passed in.
         */
        private final Set<AccountId> admins;
        private final Set<AccountId> members;

        public Request(final String name,
                       final FlakeId avatarID,
                       final Set<AccountId> admins,
                       final Set<AccountId> members)
        {
            this.name = name;
            this.avatarID = avatarID;
            this.admins = admins;
            this.members = members;
        }

        @Override
        protected final ApiCommand getCommand()
        {
            // A new Command is built through the factory on each call, from the four stored
            // fields.
            return Command.of(name, avatarID, admins, members);
        }

        @Override
        public final Controller getController()
        {
            // The room controller is what sets this "create" apart from the playlist "create"
            // command.
            return Controller.room;
        }

        @Override
        protected final Class<? extends Result> getResultClass()
        {
            return Result.class;
        }
    }
}
