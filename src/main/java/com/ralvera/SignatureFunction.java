/*
 * Jackson-serializable holder for one signature function string, whose ID is the string itself.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SignatureFunction implements Identifiable<String> {

    @JsonProperty("signatureFunction")
    final String signatureFunction;

    @JsonCreator
    public SignatureFunction(@JsonProperty("signatureFunction") final String signatureFunction) {
        this.signatureFunction = signatureFunction;
    }

    /**
     * Ignored by Jackson so the value is written only once, under the signatureFunction property.
     */
    @JsonIgnore
    @Override
    public String getID() {
        return this.signatureFunction;
    }
    
}
