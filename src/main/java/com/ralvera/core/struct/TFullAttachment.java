/*
 * Attachment that also carries preview attachments from the preview JSON field. previews starts as
 * an empty list, so it is non-null unless it is explicitly set to null.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import com.ralvera.FlakeId;
import com.ralvera.Identifiable;

@Data
@EqualsAndHashCode(callSuper=true)
public class TFullAttachment extends TAttachment implements Identifiable<FlakeId> {

	@JsonProperty("preview")
	private List<TAttachment> previews = Collections.emptyList();
		
}
