/*
 * Maps FlakeId values to a string column for ORMLite. Ids are written with toString and read back
 * as strings, then parsed with FlakeId.fromString for both stored values and default strings.
 * Parse failures are rethrown as SQLException naming the column or the field. One shared instance
 * is exposed through getSingleton, while the protected constructor lets subclasses bind another
 * SQL type or class list. Ids cannot be made on this side, because generateId always throws.
 */
package com.ralvera.core.db.persister;

import com.j256.ormlite.support.DatabaseResults;
import com.ralvera.Exceptions;
import com.ralvera.FlakeId;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.UuidType;

import java.sql.SQLException;
import com.j256.ormlite.misc.SqlExceptionUtil;

public class UFlakeIDPersister extends UuidType {

    private static final UFlakeIDPersister instance = new UFlakeIDPersister();

    private UFlakeIDPersister() {
        super(SqlType.STRING, new Class[] { FlakeId.class });
    }

    protected UFlakeIDPersister(SqlType sqlType, Class<?>[] classes) {
        super(sqlType, classes);
    }

    public static UFlakeIDPersister getSingleton() {
        return instance;
    }

    /**
     * Width of the stored column.
     */
    @Override
    public final int getDefaultWidth() {
        // ORMLite uses this as the column width when the field does not set one.
        return 11;
    }

    /**
     * Reads the column value as a string.
     */
    @Override
    public final Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        return results.getString(columnPos);
    }

    /**
     * Stores the id as its string form.
     */
    @Override
    public final Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        // toString is called unconditionally, so a null object throws NullPointerException here
        // instead of being stored as null.
        return javaObject.toString();
    }

    /**
     * Parses a stored id string.
     */
    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        try {
            // The cast relies on resultToSqlArg having produced a String. A string fromString
            // cannot parse raises IllegalArgumentException, which is wrapped below.
            return FlakeId.fromString((String) sqlArg);
        }
        catch (IllegalArgumentException e) {
            throw SqlExceptionUtil.create("Problems with column " + columnPos + " parsing UFlakeID-string '"
                    + sqlArg + "'", e);
        }
    }

    /**
     * Parses a default id string.
     */
    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
        try {
            return FlakeId.fromString(defaultStr);
        }
        catch (IllegalArgumentException e) {
            throw SqlExceptionUtil.create("Problems with field " + fieldType + " parsing default UFlakeID-string '"
                    + defaultStr + "'", e);
        }
    }

    @Override
    public final Object generateId() {
        // Always throws, so fields using this persister cannot rely on ORMLite to generate their
        // ids.
        throw Exceptions.unsupported("Can't generate UFlakeID on client side");
    }
}
