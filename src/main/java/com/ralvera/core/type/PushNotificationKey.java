/*
 * Two push-notification kinds; Jackson serializes each as its short string code, which toString
 * also returns.
 */
package com.ralvera.core.type;

import com.fasterxml.jackson.annotation.JsonValue;

public enum PushNotificationKey {
    CALL_NOTIFICATION("C"),
    SCREENSHOT_NOTIFICATION("S")
    ;

    private final String stringValue;

    PushNotificationKey(String stringValue) {
        this.stringValue = stringValue;
    }

    @JsonValue
    @Override
    public final String toString() {
        return this.stringValue;
    }
}
