/*
 * Stores CallRecord2.Disposition values in string columns by constant name, through one shared
 * instance. Writing uses toString, while reading and default parsing use valueOf, so stored text
 * must match a constant name exactly. On read, parse failures are rethrown as SQLException with
 * the column position.
 */
package com.ralvera.core.db.persister;

import com.ralvera.CallRecord2;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.sql.SQLException;
import com.j256.ormlite.misc.SqlExceptionUtil;

public final class DispositionPersister extends StringType {
    private static final DispositionPersister INSTANCE = new DispositionPersister();

    private DispositionPersister() {
        super(SqlType.STRING, new Class<?>[]{CallRecord2.Disposition.class});
    }

    public static DispositionPersister getSingleton() {
        return INSTANCE;
    }

    @Override
    public int getDefaultWidth() {
        // Uses the DEFAULT_WIDTH constant inherited from ORMLite's type classes as the column
        // width.
        return DEFAULT_WIDTH;
    }

    @Override
    public final Object javaToSqlArg(FieldType field, Object javaObject) throws SQLException {
        // A null value fails here with NullPointerException, because toString is called on it
        // directly.
        return super.javaToSqlArg(field, javaObject.toString());
    }


    @Override
    public final Object sqlArgToJava(FieldType field, Object sqlArg, int columnPos)
            throws SQLException {
        try {
            // Any failure here is caught and wrapped in an SQLException, whether from an unknown
            // name, a null or a non-string value.
            return CallRecord2.Disposition.valueOf((String) super.sqlArgToJava(field, sqlArg, columnPos));
        } catch (Exception e) {
            throw SqlExceptionUtil.create(
                    "Problems with column " + columnPos + " parsing Disposition value '" + sqlArg + "'", e
            );
        }
    }

    @Override
    public final Object parseDefaultString(FieldType field, String defaultStr) {
        // Unlike reads, an invalid default string throws IllegalArgumentException directly, with
        // no wrapping.
        return CallRecord2.Disposition.valueOf(defaultStr);
    }

}
