/*
 * Maps UnixTime fields to long columns that hold epoch milliseconds, through one shared instance.
 * Values are written as the millis field and read back through UnixTime.ofMillis, whether they
 * come from a column or from a default string. The class also supports ORMLite generated ids and
 * version fields, and both generateId and moveToNextValue return the current time.
 */
package com.ralvera.core.db.persister;

import static com.ralvera.Checks.checkArgument;

import com.j256.ormlite.support.DatabaseResults;
import com.ralvera.GeneralUtils;
import com.ralvera.UnixTime;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.LongType;

import java.sql.SQLException;
import com.j256.ormlite.misc.SqlExceptionUtil;

public class EpochTimestampPersister extends LongType {
    private static final EpochTimestampPersister INSTANCE = new EpochTimestampPersister();

    private EpochTimestampPersister() {
        super(SqlType.LONG, new Class<?>[]{UnixTime.class});
    }

    public static EpochTimestampPersister getSingleton() {
        return INSTANCE;
    }

    @Override
    public final Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        if (javaObject instanceof UnixTime) {
            // Example: a UnixTime of 1500 ms is stored as the long 1500.
            return ((UnixTime) javaObject).millis;
        }

        throw SqlExceptionUtil.create(
                "Problems with field " + fieldType + " converting EpochTimestamp '" + javaObject + "'", null
        );
    }

    @Override
    public final Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        // Assumes the column value arrives as a Long. A null or another boxed type fails with an
        // unchecked exception, not an SQLException.
        final long epochMillis = (Long) sqlArg;
        return UnixTime.ofMillis(epochMillis);

    }

    @Override
    public final Object parseDefaultString(FieldType fieldType, String defaultStr) {
        final long epochMillis = Long.parseLong(defaultStr);
        return UnixTime.ofMillis(epochMillis);
    }

    @Override
    public final Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        // Reads the raw long, which sqlArgToJava then wraps in a UnixTime.
        return results.getLong(columnPos);
    }

    @Override
    public final Object convertIdNumber(Number val) {
        // Used when the database returns a numeric generated key; the number is taken as epoch
        // milliseconds.
        return UnixTime.ofMillis(val.longValue());
    }

    @Override
    public final Object moveToNextValue(Object currentValue) {
        final UnixTime now = UnixTime.now();
        final UnixTime currentTimestamp = (UnixTime) currentValue;

        // The new value is the current time, and only if GeneralUtils.greaterThan(now, current)
        // holds. Otherwise checkArgument throws and the version does not advance.
        checkArgument(GeneralUtils.greaterThan(now, currentTimestamp));

        return now;
    }

    @Override
    public final Object generateId() {
        // A generated id is simply the time of the call.
        return UnixTime.now();
    }
}
