/*
 * Declares a token that is read as two strings, through getUnSsData and getUnSsSign.
 */
package com.ralvera.core.connection;

public interface AuthToken {
    String getUnSsData();
    
    String getUnSsSign();

}
