/*
 * Helper for merging an update into an existing value field by field.
 */
package com.ralvera.core.struct;

import com.ralvera.utils.CodeStyle;

import org.apache.commons.lang3.ObjectUtils;

public final class Merge {
    private Merge() {
        CodeStyle.stub();
    }


    public static <T> T maybeUpdated(T oldField, T newField) {
        // A null or equal update keeps the old value. For example ("a", null) gives "a" and ("a",
        // "b") gives "b".
        return (newField == null || ObjectUtils.equals(oldField, newField)) ? oldField : newField;
    }
}
