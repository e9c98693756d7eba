/*
 * Base for persisters that store one object as JSON text in a long-string column, using the shared
 * Jackson mapper. A subclass passes either a plain Class or a full JavaType. That choice is kept
 * in an Either and decides which readValue overload runs. Read failures are wrapped in
 * SQLException, while write and default-parsing failures escape unchecked through SneakyThrows.
 */
package com.ralvera.core.db.persister;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvera.JacksonMapperHolder;
import com.ralvera.Either;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.LongStringType;

import java.sql.SQLException;

import lombok.SneakyThrows;
import com.j256.ormlite.misc.SqlExceptionUtil;

/**
 * Base persister which serializes data as JSON string
 */
public class JSONPersister extends LongStringType {

    protected static final ObjectMapper MAPPER = JacksonMapperHolder.getMapper();

    /**
     * Each constructor sets exactly one side: left for a plain class, right for a generic type.
     */
    private final Either<Class<?>, JavaType> typeCache;

    /**
     * Use this form for generic targets such as a typed Map, where a Class alone would lose the
     * key and value types. ORMLite sees only the raw class as the handled type.
     */
    protected JSONPersister(JavaType dataType) {
        super(SqlType.STRING, new Class<?>[]{dataType.getRawClass()});
        typeCache = Either.ofRight(dataType);
    }

    /**
     * Suited to non-generic targets. A generic class passed here reads its contents back with
     * Jackson's default types.
     */
    protected JSONPersister(Class<?> dataType) {
        super(SqlType.STRING, new Class<?>[]{dataType});
        typeCache = Either.ofLeft(dataType);
    }

    @SneakyThrows
    private Object deserialize(String defaultStr) {

        try {
            // The left side is checked first; the JavaType branch runs only when no Class was
            // given.
            if (typeCache.left.isPresent()) {
                return MAPPER.readValue(defaultStr, typeCache.left.orNull());
            } else {
                return MAPPER.readValue(defaultStr, typeCache.right.orNull());
            }

        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public final int getDefaultWidth() {
        return 4096;
    }

    @Override
    @SneakyThrows
    public final Object javaToSqlArg(FieldType field, Object javaObject) {

        // Serializes the runtime object without a declared type, unlike IterableJSONPersister.
        return super.javaToSqlArg(
                field,
                MAPPER.writeValueAsString(javaObject)
        );
    }


    @Override
    public final Object sqlArgToJava(FieldType field, Object sqlArg, int columnPos) throws SQLException {
        try {
            // The base class converts the value to a String first, and that text is then
            // deserialized.
            final String jsonObject = (String) super.sqlArgToJava(field, sqlArg, columnPos);
            return deserialize(jsonObject);
        } catch (Exception e) {
            throw SqlExceptionUtil.create(
                    "Problems with column " + columnPos + " parsing JSON-string-like value '" + sqlArg + "' + of type '" + sqlArg.getClass().getName() + "'", e
            );
        }
    }

    @Override
    public final Object parseDefaultString(FieldType field, String defaultStr) {

        try {
            // Takes the same path as column reads, but errors are not wrapped in SQLException.
            return deserialize(defaultStr);
        } catch (Exception e) {
            throw e;
        }
    }
}
