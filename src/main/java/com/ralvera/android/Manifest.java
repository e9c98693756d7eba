/*
 * Holds the app's custom permission names as string constants, inside a nested permission class.
 */
package com.ralvera.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralvera.android.permission.C2D_MESSAGE";
        public static final String MANAGE_ACCOUNTS="com.ralvera.android.permission.MANAGE_ACCOUNTS";
    }
}
