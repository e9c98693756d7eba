package com.ralvera.core.struct;

/**
 * Lists the delivery states a message can be reported in.
 */
public enum MessageDeliveryStatus {
	unknown,
	failed,
	stored,
	received,
	read,
	played
}
