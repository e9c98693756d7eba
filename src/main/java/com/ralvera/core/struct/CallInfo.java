/*
 * Mutable bean holding a call's cid, initiator and responder; Lombok generates its accessors,
 * equals and hashCode.
 */
package com.ralvera.core.struct;

import lombok.Data;

@Data
public class CallInfo {
    private String cid;
    
    private String initiator;
    private String responder;
}
