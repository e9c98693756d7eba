/*
 * Maps AccountId fields to string columns through one shared instance. Writing uses the id's
 * toString and reading uses AccountId.parse; a null column or the literal text "null" gives a null
 * field. Numeric keys from the database are converted with fromLong. The type declares itself
 * unfit for both generated-id modes.
 */
package com.ralvera.core.db.persister;

import com.ralvera.AccountId;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.j256.ormlite.misc.SqlExceptionUtil;

public class UAccountIDPersister extends StringType {
    private static final Logger LOGGER = LoggerFactory.getLogger(UAccountIDPersister.class);

    private static final UAccountIDPersister INSTANCE = new UAccountIDPersister();

    private UAccountIDPersister() {
        super(SqlType.STRING, new Class<?>[]{AccountId.class});
    }

    public static UAccountIDPersister getSingleton() {
        return INSTANCE;
    }

    @Override
    public final Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        // Returns the column as text, which is the form sqlArgToJava expects.
        return results.getString(columnPos);
    }

    @Override
    public final Object resultToJava(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        // Goes straight to resultStringToJava, so the null and "null" checks cover reads taken
        // directly from results.
        return resultStringToJava(fieldType, results.getString(columnPos), columnPos);
    }


    @Override
    public final Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        // Anything that is not an AccountId, null included, is reported as an SQLException.
        if (javaObject instanceof AccountId) {
            return javaObject.toString();
        }

        throw SqlExceptionUtil.create(
                "Problems with field " + fieldType + " converting UAccountID '" + javaObject + "'", null
        );
    }

    @Override
    public final Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        try {
            LOGGER.debug("Converting {}...", sqlArg);
            // Assumes a String argument. Only IllegalArgumentException from parse is turned into
            // an SQLException carrying the column position.
            return AccountId.parse((String) sqlArg);

        } catch (IllegalArgumentException e) {
            throw SqlExceptionUtil.create(
                    "Problems with column " + columnPos + " parsing UAccountID '" + sqlArg + "'", e
            );
        }
    }

    @Override
    public final Object parseDefaultString(FieldType fieldType, String defaultStr) {
        // A default string that fails to parse throws directly, without an SQLException wrapper.
        return AccountId.parse(defaultStr);
    }

    @Override
    public final Object resultStringToJava(FieldType fieldType, String stringValue, int columnPos) {
        // Example: both SQL NULL and the stored text "null" map to a null AccountId rather than a
        // parse failure.
        if (stringValue == null || "null".equals(stringValue)) {
            return null;
        }

        return AccountId.parse(stringValue);
    }

    @Override
    public final Object convertIdNumber(Number val) {
        // Converts a numeric key handed back by the database.
        return AccountId.fromLong(val.longValue());
    }

    @Override
    public final boolean isValidGeneratedType() {
        // Returning false here and below means ORMLite can use this type neither as a
        // database-generated id nor as a self-generated one.
        return false;
    }

    @Override
    public final boolean isSelfGeneratedId() {
        return false;
    }

}
