package com.ralvera;

import org.apache.commons.lang3.ObjectUtils;

public final class MergeUtils
{
    /**
     * A null update keeps the current value. An equal update also keeps the current instance.
     * Example: mergeValue("a", null) returns "a".
     */
    public static <T> T mergeValue(T current, T update)
    {
        return (update == null || ObjectUtils.equals(current, update)) ? current : update;
    }
}
