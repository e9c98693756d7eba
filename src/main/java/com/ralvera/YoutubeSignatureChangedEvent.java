/*
 * event whose JSON "data" field is a plain string holding the new signature function, returned by
 * getSignatureFunction alongside the version kept by the parent
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class YoutubeSignatureChangedEvent extends BaseEvent {

    private final String signatureFunction;

    public YoutubeSignatureChangedEvent(
        @JsonProperty("version") String version,
        @JsonProperty("data") String signatureFunction
    ) {
        super(version);
        this.signatureFunction = signatureFunction;
    }

    public String getSignatureFunction() {
        return signatureFunction;
    }

    @Override
    public Type getType() {
        return Type.YoutubeSignatureChanged;
    }

}
