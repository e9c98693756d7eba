/*
 * Predicate that returns true for a null attachment or for one whose isValid() returns false.
 */
package com.ralvera.client.attachment;

import com.google.common.base.Predicate;
import com.ralvera.core.struct.TFullAttachment;

import javax.annotation.Nullable;

public class IsAttachmentValid implements Predicate<TFullAttachment>
{
	
	@Override
	public boolean apply(@Nullable TFullAttachment input)
	{
		return (input == null) || !input.isValid();
	}

}
