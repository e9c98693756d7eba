package com.ralvera.core.db.persister;

import java.sql.SQLException;
import com.j256.ormlite.support.DatabaseResults;
import com.ralvera.GeneralUtils;
import com.ralvera.Preconditions;
import com.ralvera.Timestamp;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.LongType;
import lombok.SneakyThrows;
import com.j256.ormlite.misc.SqlExceptionUtil;

/**
 * Persists a Timestamp as a LONG column of epoch milliseconds; the constructor registers it for
 * Timestamp fields only.
 */
public class UDateTimePersister extends LongType {

    private static final UDateTimePersister instance = new UDateTimePersister();

    private UDateTimePersister() {
        super(SqlType.LONG, new Class[] { Timestamp.class });
    }

    public static UDateTimePersister getSingleton() {
        return instance;
    }

    /**
     * Reads the column value as a long.
     */
    @Override
    public final Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        return results.getLong(columnPos);
    }

    /**
     * Converts a timestamp into its millisecond value for storage.
     */
    @Override
    @SneakyThrows
    public final Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        // Null stays null so an unset timestamp is stored as SQL NULL rather than failing.
        Long millis = null;

        if (javaObject instanceof Timestamp) {
            millis = ((Timestamp) javaObject).millis;
        } else if (javaObject != null) {
            // Any non-null value that is not a Timestamp is rejected here instead of being stored
            // as a wrong number.
            throw SqlExceptionUtil.create("Problems with field " + fieldType + " converting UDateTime '"
                    + javaObject + "'", null);
        }

        return millis;
    }

    /**
     * Converts a stored millisecond value back into a timestamp.
     */
    @Override
    public final Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        // Anything other than a Long, including null, comes back as null, so a missing value never
        // becomes time zero.
        return (sqlArg instanceof Long) ? Timestamp.ofMillis((Long) sqlArg) : null;
    }

    /**
     * Parses a default value given in milliseconds.
     */
    @Override
    public final Object parseDefaultString(FieldType fieldType, String defaultStr) {
        // The default must be a decimal millisecond count; a malformed string throws
        // NumberFormatException from parseLong.
        return Timestamp.ofMillis(Long.parseLong(defaultStr));
    }

    /**
     * Converts a number of milliseconds into a timestamp.
     */
    @Override
    public final Object convertIdNumber(Number number) {
        return Timestamp.ofMillis(number.longValue());
    }

    /**
     * Always false.
     */
    @Override
    public final boolean isPrimitive() {
        return false;
    }

    /**
     * Returns the current time, which has to be later than the given value.
     */
    @Override
    public final Object moveToNextValue(Object value) {
        // The value must be a Timestamp or this cast throws ClassCastException.
        Timestamp old = (Timestamp) value;
        Timestamp now = Timestamp.now();
        // If the clock has not moved past the old value, for example two updates within the same
        // millisecond, the check fails instead of returning a value that does not advance.
        Preconditions.check(GeneralUtils.greaterThan(now, old));
        return now;
    }

    /**
     * Generates a value holding the current time.
     */
    @Override
    public final Object generateId() {
        return Timestamp.now();
    }
}
