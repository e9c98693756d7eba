/*
 * Maps Anchor fields to string columns, keeping UFlakeIDPersister's behaviour and changing only
 * how text becomes an Anchor. Column values and default strings both go through Anchor.fromString.
 * A parse failure in either becomes an SQLException, which names the column position on reads and
 * the field on defaults.
 */
package com.ralvera.core.db.persister;

import com.ralvera.Anchor;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;

import java.sql.SQLException;
import com.j256.ormlite.misc.SqlExceptionUtil;

@SuppressWarnings("UnusedDeclaration")
public class UAnchorPersister extends UFlakeIDPersister {

    private static final UAnchorPersister INSTANCE = new UAnchorPersister();

    private UAnchorPersister() {
        // Registers Anchor as the handled class through the superclass constructor that takes the
        // SQL type and the classes.
        super(SqlType.STRING, new Class<?>[]{Anchor.class});
    }

    public static UAnchorPersister getSingleton() {
        return INSTANCE;
    }

    @Override
    public final Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        try {
            // The cast assumes the base class passes a String.
            return Anchor.fromString((String) sqlArg);

        } catch (IllegalArgumentException e) {
            throw SqlExceptionUtil.create(
                    "Problems with column " + columnPos + " parsing UFlakeID-string '" + sqlArg + "'", e
            );
        }

    }

    @Override
    public final Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
        try {
            // Unlike the account and room-message id persisters, default strings here are wrapped
            // in SQLException just as column values are.
            return Anchor.fromString(defaultStr);

        } catch (IllegalArgumentException e) {
            throw SqlExceptionUtil.create(
                    "Problems with field " + fieldType + " parsing default " +
                            "UFlakeID-string '" + defaultStr + "'", e
            );
        }
    }
}
