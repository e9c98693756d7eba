/*
 * States of the calling service, running from idle and ready through a pending call to an active
 * one.
 */
package com.ralvera.calls.callingService;

public enum CallingState {
    idle,
    ready,
    calling,
    incoming,
    inCall;
}
