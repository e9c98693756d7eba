/*
 * Enumerates three conversation states: normal, muted and blocked.
 */
package com.ralvera.client.contact.status;

public enum ConversationStatus
{
	normal,
	muted,
	blocked
}
