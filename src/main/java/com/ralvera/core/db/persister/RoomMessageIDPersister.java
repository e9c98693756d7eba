/*
 * Maps RoomMessageId fields to string columns through one shared instance. Writing uses the id's
 * toString. Reading takes the column as a String and parses it with RoomMessageId.parse, treating
 * the text "null" like SQL NULL. Numeric generated keys are converted with fromLong, but the type
 * declares that it cannot itself generate ids.
 */
package com.ralvera.core.db.persister;

import com.ralvera.RoomMessageId;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.j256.ormlite.misc.SqlExceptionUtil;

public class RoomMessageIDPersister extends StringType {
    private static final Logger LOGGER = LoggerFactory.getLogger(RoomMessageIDPersister.class);

    private static final RoomMessageIDPersister INSTANCE = new RoomMessageIDPersister();

    private RoomMessageIDPersister() {
        super(SqlType.STRING, new Class<?>[]{RoomMessageId.class});
    }

    public static RoomMessageIDPersister getSingleton() {
        return INSTANCE;
    }

    @Override
    public final Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        // Fetches the column as text, so sqlArgToJava receives a String.
        return results.getString(columnPos);
    }

    @Override
    public final Object resultToJava(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        // Bypasses sqlArgToJava and takes the string path directly, so the null checks in
        // resultStringToJava apply to direct result reads.
        return resultStringToJava(fieldType, results.getString(columnPos), columnPos);
    }


    @Override
    public final Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        // Any other value, null included, becomes an SQLException.
        if (javaObject instanceof RoomMessageId) {
            return javaObject.toString();
        }

        throw SqlExceptionUtil.create(
                "Problems with field " + fieldType + " converting RoomMessageID '" + javaObject + "'", null
        );
    }

    @Override
    public final Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        try {
            // The cast assumes a String. Only IllegalArgumentException from parse is wrapped here;
            // other failures pass through as they are.
            LOGGER.debug("Converting {}...", sqlArg);
            return RoomMessageId.parse((String) sqlArg);

        } catch (IllegalArgumentException e) {
            throw SqlExceptionUtil.create(
                    "Problems with column " + columnPos + " parsing RoomMessageID '" + sqlArg + "'", e
            );
        }
    }

    @Override
    public final Object parseDefaultString(FieldType fieldType, String defaultStr) {
        // Parse errors in a default string are thrown directly, without wrapping.
        return RoomMessageId.parse(defaultStr);
    }

    @Override
    public final Object resultStringToJava(FieldType fieldType, String stringValue, int columnPos) {
        // Example: a column holding the four-letter text "null" gives a null field, and no parse
        // is attempted.
        if (stringValue == null || "null".equals(stringValue)) {
            return null;
        }

        return RoomMessageId.parse(stringValue);
    }

    @Override
    public final Object convertIdNumber(Number val) {
        // Called with a numeric key returned by the database.
        return RoomMessageId.fromLong(val.longValue());
    }

    @Override
    public final boolean isValidGeneratedType() {
        // Returning false here and in isSelfGeneratedId tells ORMLite that this type can serve
        // neither as a database-generated id nor as a self-generated one.
        return false;
    }

    @Override
    public final boolean isSelfGeneratedId() {
        return false;
    }
}
