/*
 * Base for persisters that keep a collection as JSON text in a long-string column. Subclasses
 * supply only a TypeReference, which steers the writer and tells Jackson the element types to
 * rebuild on read; erasure would otherwise lose them. Read failures are wrapped in SQLException.
 * Write and default-parsing failures escape as Jackson exceptions, thrown unchecked through
 * SneakyThrows.
 */
package com.ralvera.core.db.persister;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvera.JacksonMapperHolder;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.LongStringType;

import java.sql.SQLException;

import lombok.SneakyThrows;
import com.j256.ormlite.misc.SqlExceptionUtil;

/**
 * Store iterable as JSON-system.
 */
public abstract class IterableJSONPersister<T extends Iterable<?>> extends LongStringType {
    private static final ObjectMapper MAPPER = JacksonMapperHolder.getMapper();

    protected IterableJSONPersister() {
        super(SqlType.STRING, new Class<?>[]{Iterable.class});
    }

    @Override
    public final int getDefaultWidth() {
        // Declares 4096 characters as the default column width.
        return 4096;
    }

    /**
     * Called on every read and every write, so subclasses return one cached instance.
     */
    protected abstract TypeReference<T> typeReference();


    @Override
    @SneakyThrows
    public final Object javaToSqlArg(FieldType field, Object javaObject) {

        // writerWithType fixes the declared type, so serialization follows the type reference and
        // not only the runtime class.
        return super.javaToSqlArg(
                field,
                MAPPER.writerWithType(typeReference()).writeValueAsString(javaObject)
        );
    }


    @Override
    public final Object sqlArgToJava(FieldType field, Object sqlArg, int columnPos) throws SQLException {
        try {
            // Example: a List<Long> column holding "[1,2]" reads back as a list of two Long
            // values, not Integer values, because of the type reference.
            final String jsonObject = (String) super.sqlArgToJava(field, sqlArg, columnPos);
            return MAPPER.readValue(jsonObject, typeReference());
        } catch (Exception e) {
            throw SqlExceptionUtil.create(
                    "Problems with column " + columnPos + " parsing JSON-string-like value '" + sqlArg + "' + of type '" + sqlArg.getClass().getName() + "'", e
            );
        }
    }

    @Override
    @SneakyThrows
    public final Object parseDefaultString(FieldType field, String defaultStr) {

        try {
            // Default strings are parsed with the same type reference as column values.
            return MAPPER.readValue(defaultStr, typeReference());

        } catch (Exception e) {
            throw e;
        }
    }
}
