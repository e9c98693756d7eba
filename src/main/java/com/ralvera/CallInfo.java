package com.ralvera;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality and hash code compare all three fields.
 */
@EqualsAndHashCode
@ToString
public final class CallInfo {
    public String cid;
    public String initiator;
    public String responder;
}
