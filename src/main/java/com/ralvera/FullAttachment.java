/*
 * Attachment extended with its preview attachments and a local id that is kept out of JSON. Lombok
 * generates the accessors and an equality that includes the parent's fields.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Collections;
import java.util.List;

@EqualsAndHashCode(callSuper = true)
@Data
public class FullAttachment extends Attachment2 implements Identifiable<FlakeId>
{
	/**
	 * Starts as the shared immutable empty list, so when JSON has no preview key the list cannot
	 * be added to.
	 */
	@JsonProperty("preview")
	private List<Attachment2> previews = Collections.emptyList();

	@JsonIgnore
	private Optional<FlakeId> localID = Optional.absent();

	@Override
	public String toString() {
		return "TFullAttachment(super=" + super.toString() + ", previews=" + getPreviews() + ", localID=" + getLocalID()
				+ ")";
	}
}
