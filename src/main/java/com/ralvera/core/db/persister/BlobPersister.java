/*
 * Lets ORMLite store Blob fields in byte-array columns through one shared instance. On write it
 * unwraps the Blob's bytes and hands them to ByteArrayType. On read, ByteArrayType produces the
 * array and Blob.of wraps it.
 */
package com.ralvera.core.db.persister;

import com.ralvera.Blob;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.ByteArrayType;

import java.sql.SQLException;
import com.j256.ormlite.misc.SqlExceptionUtil;

/**
 * Persist blobs as byte-arrays
 */
public class BlobPersister extends ByteArrayType {

    private static final BlobPersister INSTANCE = new BlobPersister();

    /**
     * The constructor is private, so getSingleton's instance is the only one. It registers Blob as
     * the handled class.
     */
    private BlobPersister() {
        super(SqlType.BYTE_ARRAY, new Class<?>[]{Blob.class});
    }

    public static BlobPersister getSingleton() {
        return INSTANCE;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        // Any value that is not a Blob, null included, ends in an SQLException rather than a cast
        // failure.
        if (javaObject instanceof Blob) {
            return super.javaToSqlArg(fieldType, ((Blob) javaObject).bytes);
        }

        throw SqlExceptionUtil.create(
                "Problems with field " + fieldType + " converting Blob '" + javaObject + "'", null
        );
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        final Object bytes = super.sqlArgToJava(fieldType, sqlArg, columnPos);
        // Any result that is not a byte array, null included, is reported as an SQLException
        // naming the field.
        if (bytes instanceof byte[]) {
            return Blob.of((byte[]) bytes);
        }

        throw SqlExceptionUtil.create(
                "Problems with field " + fieldType + " reading to Blob '" + bytes + "'", null
        );
    }
}
