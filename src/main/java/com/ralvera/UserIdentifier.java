/*
 * Immutable holder of a person's name, email and phone, built through the static factory and
 * serialized to JSON with null fields left out.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.EqualsAndHashCode;

/**
 * Getter detection is off, so getContact is not written to JSON as a property; only the three
 * annotated fields are.
 */
@EqualsAndHashCode
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class UserIdentifier {
    @JsonProperty("name") private final String name;
    @JsonProperty("email") private final String email;
    @JsonProperty("phone") private final String phone;

    private UserIdentifier(String aName, String aEmail, String aPhone) {
        this.name = aName;
        this.email = aEmail;
        this.phone = aPhone;
    }

    /**
     * Prefers the email and falls back to the phone, returning null when both are null.
     */
    public String getContact() {
        return this.email == null ? this.phone : this.email;
    }

    public static UserIdentifier of(String aName, String aEmail, String aPhone) {
        return new UserIdentifier(aName, aEmail, aPhone);
    }

    @Override
    public String toString() {
        return "TUserIdentifier(name=" + name + ", email=" + email + ", phone=" + phone + ")";
    }
}
