/*
 * Declares a content source that can report its Timestamp.
 */
package com.ralvera;

public interface ContentSource
{

	Timestamp getTimestamp();

}
