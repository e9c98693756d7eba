/*
 * Call drop reasons, each paired with a lowercase string value that findByValue maps back to the
 * constant.
 */
package com.ralvera.client.calls;

public enum DropReason {
    BUSY("busy"),
    CANCEL("cancel"),
    CONNECTIVITY_ERROR("connectivity-error"),
    DECLINE("decline"),
    GONE("gone"),
    SUCCESS("success"),
    TIMEOUT("timeout");

    private final String value;

    /**
     * Linear search by exact, case-sensitive match, e.g. "timeout" gives TIMEOUT; an unknown or
     * null value gives null.
     */
    public static DropReason findByValue( String value ) {
        for ( DropReason t : DropReason.values() ) if ( t.getValue().equals( value ) ) return t;
        return null;
    }

    public String getValue() {
        return value;
    }

    private DropReason( String value ) {
        this.value = value;
    }

}
